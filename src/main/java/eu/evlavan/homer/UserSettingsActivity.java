/*
 * Provides a settings screen that lists the items from SettingsProvider and offers two dialogs for
 * editing an item: a slider for a refresh interval and a text field for a name. Each dialog
 * receives the SettingItem it edits and hands it, with the slider or text field, to its OK
 * listener. Cancel has no listener and only closes the dialog.
 */
package eu.evlavan.homer;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.miravel.wihome.R;

public class UserSettingsActivity extends Activity {
	
	SettingsProvider settings;
	ListView settingsList;
	SettingsAdapter adapter;
	AlertDialog dialog = null; 	

	/**
	 * Slider positions 0 to 4 stand for intervals 1 to 5, shown in tens of seconds; for example,
	 * interval 3 starts at position 2 with the label "30 s".
	 */
	static void showIntervalDialog(UserSettingsActivity activity, long interval, SettingItem item) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		View content = LayoutInflater.from(activity).inflate(R.layout.sliderdialog, null);
		TextView valueView = (TextView) content.findViewById(R.id.cellValue);
		valueView.setText(String.valueOf(10L * interval) + " s");
		SeekBar seekBar = (SeekBar) content.findViewById(R.id.seekBar);
		seekBar.setMax(4);
		seekBar.setProgress((int) interval - 1);
		seekBar.setOnSeekBarChangeListener(new SeekBarLabelListener(activity, valueView));
		builder.setTitle(R.string.cellSetNewValue);
		builder.setView(content);
		builder.setPositiveButton(R.string.ok, new RefreshIntervalDialogListener(activity, item, seekBar));
		builder.setNegativeButton(R.string.cancel, null);
		builder.show();
	}

	/**
	 * Unlike the interval dialog, this one is kept in activity.dialog. Its keyboard Done action
	 * and its OK button both get the text field and the item.
	 */
	static void showNameDialog(UserSettingsActivity activity, String name, SettingItem item) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		View content = LayoutInflater.from(activity).inflate(R.layout.editdialog, null);
		builder.setView(content);
		builder.setTitle(R.string.settingUserIdName);
		EditText editText = (EditText) content.findViewById(R.id.dialoganswer);
		editText.setText(name);
		editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		editText.setOnEditorActionListener(new UserSettingsEditorListener(activity, editText, item));
		builder.setPositiveButton(R.string.ok, new UserSettingsEditDialogListener(activity, editText, item));
		builder.setNegativeButton(R.string.cancel, null);
		activity.dialog = builder.show();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fullscreen check uses this local lookup; the field is set from the same getInstance
        // call further down.
        SettingsProvider settings = SettingsProvider.getInstance(this);
		if (settings.getBoolean("systemBar")) {
			this.getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		this.setContentView(R.layout.settings);
        this.settings = SettingsProvider.getInstance(this);
        this.settingsList = (ListView) this.findViewById(R.id.settingsList);
        // The list is built once, from getItems, when the activity is created.
        adapter  = new SettingsAdapter(this, this, this.settings.getItems());
        settingsList.setAdapter(adapter);
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

}
