/*
 * Collects an email and a password, typed twice, for a new cloud account, checks them on the
 * device and then shows the cloud's terms page before the account is created. Taps are told apart
 * by the integer tag of the view: tags 2 to 4 open an edit dialog and tag 5 runs the checks.
 * Edited values come back through setFieldValue, which stores them and refreshes the list adapter.
 * handleCreateResult turns a reply code into a dialog and saves the email to the "proxy"
 * preferences on success. Fields without modifiers are package-private, so the listener classes
 * given this activity can reach them.
 */
package eu.evlavan.homer;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.miravel.wihome.R;

import eu.evlavan.homer.connection.CloudClient;
import eu.evlavan.homer.util.EmailValidator;

import java.util.Locale;
import java.util.Vector;

public class ServerCloudCreateActivity extends Activity implements View.OnClickListener {
    private ConnectionStore connectionStore;
    /**
     * Entry looked up by the id in the intent during onCreate; its label becomes the header text.
     */
    private Connection connection;
    private ConfigurationItemAdapter adapter;
    /**
     * These three start as empty strings rather than null, so the equals("") checks in onClick
     * work before anything is typed; email and password can be replaced from intent extras in
     * onCreate.
     */
    String email = "";
    String password = "";
    String repeatedPassword = "";
    /**
     * Distinct device account names containing "@", offered as completions in the email dialog;
     * empty, never null, before API 5.
     */
    private String[] accounts;
    /**
     * Kept so handleCreateResult and onPause can close the spinner; handleCreateResult and
     * clearProgressDialog set it back to null.
     */
    ProgressDialog progressDialog;
    CloudClient cloudService;
	/**
	 * Last message or edit dialog shown, kept so onDestroy can dismiss it if it is still open.
	 */
	AlertDialog dialog;
	/**
	 * Set only by showTermsDialog; onSaveInstanceState uses it, together with a showing terms
	 * dialog, to decide whether to save page state.
	 */
	private WebView termsView;
	AlertDialog termsDialog;
    
    
	private void loadAccounts() {
		// AccountManager exists only from API 5, so older systems get an empty array, which the
		// ArrayAdapter in onClick still accepts.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR)
		{                    
	        AccountManager accountManager = AccountManager.get(this);
	        Account[] allAcounts = accountManager.getAccounts();
	        Vector<String> accountList = new Vector<String>();
	        for(Account account : allAcounts)
	        {
	        	if(account.name.contains("@"))
	        	{        	
		        	boolean found = false;
		        	for(String name : accountList)
		        	{
		        		if(name.equals(account.name))
		        		{
		        			found =true;
		        			break;
		        		}
		        	}
	        		
	        		if(!found)
	        			accountList.add(account.name);
	        	}	        	
	        }
	        accounts = accountList.toArray(new String[accountList.size()]);
		}
		else
		{
			accounts = new String[0];
		}		
	}

	/**
	 * Shows a dialog whose single button only closes it, and stores it in dialog so onDestroy can
	 * dismiss it.
	 */
	private void showMessage(int title,int message)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setNegativeButton(R.string.ok, null);
		dialog = builder.show();	
	}
	
	
	/**
	 * Builds the terms dialog around a WebView and either loads the terms page or restores it from
	 * saved state. termsDialog is only created here; this class never calls show on it. Instead a
	 * non-cancelable progress dialog is shown, and the ServerCloudWebViewClient set last is handed
	 * this activity.
	 */
	private void showTermsDialog(Bundle savedInstanceState)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater  inflater = getLayoutInflater();
		View view = inflater.inflate(R.layout.termsdialog, null);		
		builder.setTitle(R.string.termsLabel);			
		termsView = (WebView) view.findViewById(R.id.termsText);
        WebSettings viewSettings=termsView.getSettings();
        viewSettings.setJavaScriptEnabled(true);
        viewSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // cloudService must already exist; onCreate builds it before it may call this method with
        // saved state.
        Uri serverUri =  Uri.parse(cloudService.getCloudUrl());
		// Only the host and port of the server info are kept. Locale.toString gives the underscore form, so
		// for locale en_US the URL ends in "/_app/#/terms/en_US".
		String url = "https://"+serverUri.getEncodedAuthority()+"/_app/#/terms/"+Locale.getDefault().toString();   
        // A null bundle means a fresh request, so the page is loaded; after a restart the WebView
        // state written in onSaveInstanceState is restored instead of loading url.
        if (savedInstanceState==null)
       		termsView.loadUrl(url);
        else
        	termsView.restoreState(savedInstanceState);
    
        viewSettings.setBuiltInZoomControls(false);

        
		builder.setView(view);
		// Agreeing hands this activity to CreateAccountConfirmListener; declining only closes the
		// dialog.
		builder.setPositiveButton(R.string.agreeTermsButton, new CreateAccountConfirmListener(this));
		builder.setNegativeButton(R.string.notAgreeTermsButton, null);
		
		termsDialog = builder.create();
		
		showProgress();		
		
		termsView.setWebViewClient(new ServerCloudWebViewClient(this));
	}

	// Handles the server's reply to the account creation request
	static void handleCreateResult(ServerCloudCreateActivity activity, int result)
	{
		// The spinner is closed and forgotten first, so every reply code removes it before a
		// message appears; the null check covers a dialog already cleared by clearProgressDialog.
		if(activity.progressDialog != null)
		{
			activity.progressDialog.dismiss();
			activity.progressDialog = null;
		}
		
		// Known codes map to fixed title and message pairs. Any other code, for example 500, falls
		// to default and is written into the unknownServerErrorWithError format.
		switch(result)
		{
		case -1:
			activity.showMessage(R.string.error, R.string.unknownServerError);
			break;
		case 0:
		{
			// Success stores the email under "email" in the private "proxy" preferences, the key
			// ServerCloudListActivity reads to prefill its email. Confirming or cancelling the
			// dialog is left to the listeners given the activity.
			SharedPreferences.Editor editor = activity.getSharedPreferences("proxy", Context.MODE_PRIVATE).edit();
			editor.putString("email", activity.email);
			editor.commit();
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(R.string.configurationRemoteCloudName);
			builder.setMessage(R.string.cloudAccountCreated);
			builder.setPositiveButton(R.string.ok, new ConfirmCloseListener(activity));
			builder.setOnCancelListener(new CancelCloseListener(activity));
			activity.dialog = builder.show();
		}
		break;
		case 40:
			activity.showMessage(R.string.error, R.string.emailAlreadyTakenMessage);
			break;
		case 608:
			activity.showMessage(R.string.configurationRemoteCloudName, R.string.passwordInsecure);
			break;
		case 609:
			activity.showMessage(R.string.configurationRemoteCloudName, R.string.createAccountLockedMessage);
			break;
		case 610:
			activity.showMessage(R.string.error, R.string.passwordEqualsEmailMessage);
			break;
		default:
		{
			String message = activity.getString(R.string.unknownServerErrorWithError, Integer.valueOf(result));
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(R.string.error);
			builder.setMessage(message);
			builder.setNegativeButton(R.string.ok, null);
			activity.dialog = builder.show();
		}
		break;
		}
	}
	
	/**
	 * The back key cannot close this dialog, so it stays until handleCreateResult or onPause
	 * dismisses it.
	 */
	final void showProgress()
	{
	    progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(false);
		progressDialog.setMessage(getString(R.string.accountActivationInProgress));
		progressDialog.show();
	}

	/**
	 * Does nothing for a null view; otherwise it forces the soft keyboard up and then asks for it
	 * on the given view.
	 */
	private void showKeyboard(View view)
    {
  		if(view != null)
  		{
  			InputMethodManager mgr = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
  			mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
  			mgr.showSoftInput(view,InputMethodManager.SHOW_FORCED);
  		}       	
    }

	/**
	 * Only forgets the reference and does not dismiss the dialog; being static, it needs just the
	 * activity reference.
	 */
	static void clearProgressDialog(ServerCloudCreateActivity activity)
	{
		activity.progressDialog = null;
	}

	/**
	 * Field ids match the view tags in onClick: 2 is email, 3 is password and 4 is the repeated
	 * password. Any other id changes nothing but still refreshes the adapter, so the rows redraw
	 * with the current values.
	 */
	protected final void setFieldValue(int fieldId, String fieldValue)
	{
		switch(fieldId)
		{
		case 2: 
			email = fieldValue;
			break;
		case 3:			
			password = fieldValue;
			break;
		case 4: 
			repeatedPassword = fieldValue;
			break;
		}
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Hides the keyboard through the view's window token; a null view is ignored.
	 */
	protected final void hideKeyboard(View view)
    {
  		if(view != null)
  		{
  			  InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
  			  imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
  		}       	
    }

    
    @Override
	public void onClick(View view) {
		// Every clickable row must carry an Integer tag; a missing tag would fail on unboxing.
		int id = (Integer)view.getTag();
		AlertDialog.Builder    builder;    			 	
		LayoutInflater inflater ;
		View dialogView ;
		
		switch(id)
		{
		// The email dialog completes from accounts and prefills the current value; the listeners
		// get dialogView so they can read the answer field.
		case 2:
		{
	        builder = new AlertDialog.Builder(this);
	        inflater = LayoutInflater.from(this);
	        dialogView  = inflater.inflate(R.layout.emaildialog,null);
	    	final AutoCompleteTextView answer = (AutoCompleteTextView)dialogView.findViewById(R.id.dialoganswer);
	        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,android.R.layout.simple_dropdown_item_1line, this.accounts);
	    	answer.setAdapter(adapter);
	    	
	    	builder.setView(dialogView);
	    	builder.setTitle(R.string.email);
	    	answer.setText(this.email);
	    	answer.setSelectAllOnFocus(true);
	    	answer.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);    	
	    	answer.setOnEditorActionListener(new AnswerEditorActionListener(this,dialogView));
	        builder.setPositiveButton(R.string.ok, new AnswerConfirmListener(this,dialogView));
	        builder.setNegativeButton(R.string.cancel, new ViewCloseListener(this,dialogView));
	        dialog = builder.show();
	        showKeyboard(dialogView);
		}
		break;
		case 3:
		case 4:
		{
	        builder = new AlertDialog.Builder(this);
	        inflater = LayoutInflater.from(this);
	        dialogView  = inflater.inflate(R.layout.editdialog,null);
	    	final EditText answer = (EditText)dialogView.findViewById(R.id.dialoganswer);
	    	builder.setView(dialogView);
	    	// Only ids 3 and 4 reach this point; each picks its title and prefill, and both hide
	    	// the typed characters.
	    	switch(id)
	    	{
	    	case 2:
	    		builder.setTitle(R.string.email);
	    		answer.setText(this.email);
	    		answer.setSelectAllOnFocus(true);
	    		answer.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
	    		break;
	    	case 3:
	    		builder.setTitle(R.string.password);
	    		answer.setText(this.password);
	    		answer.setSelectAllOnFocus(true);
	    		answer.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
	    		break;
	    	case 4:
	    		builder.setTitle(R.string.passwordRepeat);
	    		answer.setText(this.repeatedPassword);
	    		answer.setSelectAllOnFocus(true);
	    		answer.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
	    		break;
	    	}	    	    	    
	    
	    	// The id goes to the typed listeners with dialogView, matching the field ids that
	    	// setFieldValue accepts.
	    	answer.setOnEditorActionListener(new TypedAnswerEditorListener(this,dialogView,id));
	        builder.setPositiveButton(R.string.ok, new TypedAnswerConfirmListener(this,dialogView,id));
	        builder.setNegativeButton(R.string.cancel, new TypedAnswerCancelListener(this,dialogView));
	        dialog = builder.show();
	        showKeyboard(dialogView);
		}
		break;
		case 5:
			if(this.email.equals(""))
			{
				showMessage(R.string.error,R.string.noEmailMessage);	
			}
			else if(!EmailValidator.isValid(this.email))
			{
				showMessage(R.string.error,R.string.emailInvalidMessage);	
			}					
			else if(this.password.equals(""))
			{
				showMessage(R.string.error,R.string.noPasswordMessage);	
			}
			else if(!this.password.equals(this.repeatedPassword))
			{
				showMessage(R.string.error,R.string.passwordMissmatchMessage);				
			}
			else if(this.password.equals(email))
			{
				showMessage(R.string.error,R.string.passwordEqualsEmailMessage);				
			}
			else if(!ValueCodec.isStrongPassword(this.password))
			{
				showMessage(R.string.error,R.string.passwordInsecure);				
			}
			else
			{
				// Reached only when every check passes; a null bundle makes the terms page load
				// fresh.
				showTermsDialog(null);
			}
			break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Full-screen mode is used only when the "systemBar" setting is true.
        if(SettingsProvider.getInstance(this).getBoolean("systemBar"))
        {
        	this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  
        	WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        
        setContentView(R.layout.server_configuration);
        
        this.connectionStore = new ConnectionStore(this);
        
        // The caller must pass a connectionId of 0 or more that the store can find; otherwise the
        // activity throws at once.
        long connectionId = getIntent().getLongExtra("connectionId", -1);
	    if(connectionId < 0)
	    	throw new RuntimeException("Error in server configuration - no valid connection id");
	    
	    connection = connectionStore.findById(connectionId);
	    
	    if(connection == null)
	    	throw new RuntimeException("Error in server configuration - no valid connection"); 

	    cloudService = new CloudClient(this);
	    
        String label = connection.label;
        
        TextView title = ((TextView)findViewById(R.id.serverConfigurationHeader));
        title.setText(label);
        
        ListView lv = (ListView)findViewById(R.id.serverConfigurationItems);
 
        
        adapter = new ConfigurationItemAdapter(this,this);
        
        lv.setAdapter(adapter);
        
        // Only repeatedPassword is in the bundle. email and password were written into the intent
        // by onSaveInstanceState and are read back from the extras below.
        if(savedInstanceState != null)
        {
        	this.repeatedPassword = savedInstanceState.getString("repeatedPassword");
        	if(savedInstanceState.getBoolean("hasWebView", false))
        	{
        		this.showTermsDialog(savedInstanceState);
        	}
        }

        loadAccounts();
        
        // Extras, whether from the caller or saved earlier, replace the empty defaults.
        if(getIntent().hasExtra("email"))
        	this.email = getIntent().getStringExtra("email");
        if(getIntent().hasExtra("password"))
        	this.password = getIntent().getStringExtra("password");
        
	    // The result stays RESULT_CANCELED; nothing in this class sets another.
	    setResult(RESULT_CANCELED);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Open dialogs are dismissed so their windows do not outlive the activity.
		if(this.termsDialog != null && this.termsDialog.isShowing())
		{
			this.termsDialog.dismiss();
			this.termsDialog = null;
		}
		if(this.dialog != null && this.dialog.isShowing())
		{
			this.dialog.dismiss();
			this.dialog = null;			
		}
		
	}

	@Override
	protected void onPause() {
		super.onPause();
	    // The field keeps its value here, so a later handleCreateResult still finds it non-null,
	    // dismisses it again and then clears it.
	    if(progressDialog != null && progressDialog.isShowing())
	        progressDialog.dismiss();	
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// email and password go into the intent rather than outState, so onCreate reads them
		// through the same extras a caller can supply. WebView state is saved only while the terms
		// dialog is showing, and the hasWebView flag tells onCreate to rebuild that dialog.
		this.getIntent().putExtra("email", this.email);
		this.getIntent().putExtra("password", this.password);
		outState.putString("repeatedPassword",this.repeatedPassword);
		if(this.termsView != null && this.termsDialog.isShowing())
		{
			this.termsView.saveState(outState);
			outState.putBoolean("hasWebView", true);
		}
	}
	
}
