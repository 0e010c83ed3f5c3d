/*
 * Signs in to the cloud with an email and password, lists the account's servers, and turns a
 * chosen server into a saved connection. Taps are told apart by the view tag: 0 and 1 edit the
 * email and password, 2 checks them and starts ServerCloudListReloadRunnable on a new thread, and
 * tags from 3 up pick servers[tag - 3] for CloudConfigSaveRunnable. Server replies arrive through
 * the overridden callbacks: onSystemStatus asks for the server password, onPasswordEntered
 * requests the panels, and event 1 saves the connection. showMessage and dismissProgress post to
 * the UI thread, so they can be called from any thread.
 */
package eu.evlavan.homer;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.miravel.wihome.R;

import eu.evlavan.homer.connection.CloudClient;
import eu.evlavan.homer.connection.VpnServer;
import eu.evlavan.homer.core.EventSink;
import eu.evlavan.homer.core.PasswordListener;
import eu.evlavan.homer.util.EmailValidator;

import java.util.ArrayList;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerCloudListActivity extends Activity implements View.OnClickListener,PasswordListener,EventSink{
    ConnectionStore connectionStore;
    CloudClient cloudService;
    ServerCloudListAdapter adapter;
    ProgressDialog progressDialog;
    private String[] accounts;
    /**
     * Replaced by the connection in onSystemStatus, given passwords in onPasswordEntered, and
     * stored on event 1.
     */
    Connection connection;
	/**
	 * Shares connectionStore, which onCreate sets right after building it.
	 */
	ServerApiClient loader;
	AlertDialog dialog;
    String email = "";
    String password = "";
    /**
     * Starts as an empty array rather than null, so servers.length works before any load; view tag
     * 3 + i selects servers[i].
     */
    VpnServer[] servers = new VpnServer[0];

	/**
	 * Posts a ListIntAlertRunnable to the UI thread instead of building the dialog directly.
	 */
	private void showMessage(int title,int message)
	{
		Runnable alertTask = new ListIntAlertRunnable(this,title,message);
		
		runOnUiThread(alertTask);
	}

	/**
	 * Rebuilds what onSaveInstanceState wrote. A server string that fails to parse is only logged
	 * and leaves null at that index, so the array keeps the saved length.
	 */
	private void restoreState(Bundle savedInstanceState) {
		if(savedInstanceState == null)
			return;
		
		if(savedInstanceState.containsKey("servers"))
		{
			ArrayList<String> serverList = savedInstanceState.getStringArrayList("servers");
			servers = new VpnServer[serverList.size()];
			
			for(int i=0;i< servers.length;i++)
			{
				try {
					servers[i] = VpnServer.fromJson(new JSONObject(serverList.get(i)));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
		// These values override the email onCreate read from preferences; cloudService must
		// already exist, and onCreate builds it before calling this method.
		this.email = savedInstanceState.getString("email");
		this.password = savedInstanceState.getString("password");
		this.cloudService.loadAccount(savedInstanceState.getString("account"));
	}

	
	/**
	 * Dismissal is posted to the UI thread, so the call returns before the dialog actually closes.
	 */
	final void dismissProgress()
	{
		runOnUiThread(new ListDismissProgressRunnable(this));
	}
	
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
	 * The dialog cannot be cancelled by the user; it stays until dismissProgress or onDestroy
	 * closes it.
	 */
	private void showProgress(String message)
	{
	    progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(false);
		progressDialog.setMessage(message);
		progressDialog.show();
	}

	// Logs in to the cloud and fetches the list of servers of the account
	static void loadServers(ServerCloudListActivity activity)
	{
		// login returns a result code directly, and the progress is dismissed before that code is
		// examined, whatever its value.
		int result = activity.cloudService.login(activity.email, activity.password);
		activity.dismissProgress();
		
		switch(result)
		{
		// Success stores the email for the next onCreate and replaces servers. A null or empty
		// list shows a message, yet the list is still refreshed.
		case 0:
		{
			SharedPreferences.Editor editor = activity.getSharedPreferences("proxy", Context.MODE_PRIVATE).edit();
			editor.putString("email", activity.email);
			editor.commit();
			activity.servers = activity.cloudService.getServers();
			if(activity.servers == null || activity.servers.length == 0)
			{
				activity.showMessage(R.string.configurationRemoteCloudName, R.string.serverListEmpty);
			}
			activity.runOnUiThread(new ListRefreshRunnable(activity));
		}
		break;
		case 602:
			activity.showMessage(R.string.error, R.string.invalidEmailOrPasswordMessage);
			break;
		case 605:
			activity.showMessage(R.string.error, R.string.temporalyLocked);
			break;
		case 607:
			activity.showMessage(R.string.error, R.string.accountNotActivated);
			break;
		case 1010:
			activity.showMessage(R.string.error, R.string.configurationErrorNoServerFound);
			break;
		default:
		{
			// Unlisted codes, for example 500, are written into the unknownServerErrorWithError
			// format and posted as a string alert.
			String message = activity.getString(R.string.unknownServerErrorWithError, Integer.valueOf(result));
			String title = activity.getString(R.string.error);
			activity.runOnUiThread(new ListStringAlertRunnable(activity, title, message));
		}
		break;
		}
	}

	/**
	 * Forgets the dialog without dismissing it.
	 */
	static void clearProgressDialog(ServerCloudListActivity activity)
	{
		activity.progressDialog = null;
	}
	
	/**
	 * Cancelling the server password prompt only closes the spinner.
	 */
	@Override
	public final void onPasswordCancelled() {
		this.dismissProgress();
	}

	@Override
	public final void onEvent(int event, Object... message) {
		// Only event 1 is acted on, and the message arguments are ignored. If the store already
		// knows the device UUID, the connection is saved over the old entry and the user is told
		// its label. Otherwise it is inserted with its proxy entry, and its id is returned with
		// RESULT_OK before the activity finishes.
		if(event == 1)
		{
			this.dismissProgress();
			
			if(connectionStore.hasDeviceUUID(connection.deviceUUID))
			{
				connectionStore.save(connection);
				connectionStore.reload();
				// Reloading and looking up by UUID makes connection the stored copy, with the id
				// and label the store holds.
				connection = connectionStore.findByDeviceUUID(connection.deviceUUID);
				AlertDialog.Builder dialog = new AlertDialog.Builder(this);
				
				dialog.setMessage(getString(R.string.connectionUpdated,connection.label));
				dialog.setPositiveButton(R.string.ok, new SelectConnectionResultListener(this));
				dialog.setCancelable(false);
				dialog.show();
			}
			else
			{
				connectionStore.insert(this.connection);
				connectionStore.insertProxy(this.connection);
				connectionStore.reload();
				connection = connectionStore.findByDeviceUUID(connection.deviceUUID);
				
		    	Intent result = new Intent();
		    	result.putExtra("connectionId", connection.id);
				setResult(RESULT_OK,result);
				
				finish();
			}
		}
	}

	protected final void hideKeyboard(View view)
    {
  		if(view != null)
  		{
  			  InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
  			  imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
  		}       	
    }
	
	@Override
	public final void onSystemStatus(ApiResult response) {
		// The connection from the response is the one later given passwords and saved; this
		// activity receives the entered password as the PasswordListener.
		this.connection = response.getConnection();
		
		this.dismissProgress();
		
		CellEditDialogs.showPasswordDialog(this,this);
	}

	@Override
	public final void onRequestFailed(ServerRequest request) {
		this.dismissProgress();

    	// A failed request of type 1 that still got a response body counts as a bad password; any
    	// other failure, including one with no response, is reported as no server found.
    	if(request.getType() == 1 &&
    			request.getResponse() != null && request.getResponse().body != null)
    	{
    		showMessage(R.string.error, R.string.badPassword);
    	}    	
    	else
    	{
    		showMessage(R.string.error, R.string.configurationErrorNoServerFound);
    	}
    		
	}

	/**
	 * Clears sessionPassword and stores the received string in password before requesting the panels.
	 */
	@Override
	public final void onPasswordEntered(String serverPassword) {

		connection.sessionPassword = "";
		connection.password = serverPassword;
		
		loader.requestAllPanels(this);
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
		// The email dialog completes from accounts; its listeners get dialogView so they can read
		// the typed text.
		case 0:
		{
	        builder = new AlertDialog.Builder(this);
	        inflater = LayoutInflater.from(this);
	        dialogView  = inflater.inflate(R.layout.emaildialog,null);
	    	final AutoCompleteTextView answer = (AutoCompleteTextView)dialogView.findViewById(R.id.dialoganswer);
	        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, this.accounts);
	    	answer.setAdapter(adapter);

	    	builder.setView(dialogView);
	    	builder.setTitle(R.string.email);
	    	answer.setText(this.email);
	    	answer.setSelectAllOnFocus(true);
	    	answer.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);    	
	    	answer.setOnEditorActionListener(new EmailEditorActionListener(this,dialogView));
	        builder.setPositiveButton(R.string.ok, new EmailDialogClickListener(this,dialogView));
	        builder.setNegativeButton(R.string.cancel, new ListDismissClickListener(this,dialogView));
	        this.dialog = builder.show();
	        showKeyboard(dialogView);
		}
		break;
		case 1:
		{
	        builder = new AlertDialog.Builder(this);
	        inflater = LayoutInflater.from(this);
	        dialogView  = inflater.inflate(R.layout.editdialog,null);
	    	final EditText answer = (EditText)dialogView.findViewById(R.id.dialoganswer);
	    	builder.setView(dialogView);
	    	builder.setTitle(R.string.password);
	    	answer.setText(this.password);
	    	answer.setSelectAllOnFocus(true);
	    	answer.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);

	    	answer.setOnEditorActionListener(new PasswordEditorActionListener(this,dialogView));
	        builder.setPositiveButton(R.string.ok, new PasswordDialogClickListener(this,dialogView));
	        builder.setNegativeButton(R.string.cancel, new ListCancelClickListener(this,dialogView));
	        this.dialog = builder.show();
	        showKeyboard(dialogView);
		}
		break;
		// Checks stop at the first failure: empty email, email format, empty password, then
		// connectivity. For example, a valid email with an empty password shows noPasswordMessage
		// without touching the network.
		case 2:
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
			else
			{		
		        ConnectivityManager cm = (ConnectivityManager)
		        		this.getSystemService(Context.CONNECTIVITY_SERVICE);
		        // No active network, or one that is not connected, counts as offline.
		        boolean connected =	(cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected()) ? true : false;
		        
		        if(!connected)
		        {
					showMessage(R.string.error,R.string.noInternetConnection);	
		        }
		        else
		        {
		    		this.showProgress(this.getString(R.string.downloadingServers)); 			
		    		new Thread(new ServerCloudListReloadRunnable(this)).start();
		        }
			}
		break;
		default:
			// Tags from 3 up index servers, so tag 5 selects servers[2]; an index outside the
			// array does nothing.
			id -= 3;
			if(id >=0 && id < servers.length)
			{
				VpnServer item = servers[id];
		    	this.showProgress(this.getString(R.string.checkingServerConfig)); 			
		    	new Thread(new CloudConfigSaveRunnable(this,item)).start();
			}
				
			break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        if(SettingsProvider.getInstance(this).getBoolean("systemBar"))
        {
        	this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  
        	WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        setContentView(R.layout.server_configuration);
        
        this.connectionStore = new ConnectionStore(this);
        this.cloudService = new CloudClient(this);
        this.loader = new ServerApiClient(this);
        this.loader.setConnectionStore(this.connectionStore);
        
        String label = this.getString(R.string.configurationRemoteCloudName);
        TextView title = ((TextView)findViewById(R.id.serverConfigurationHeader));
        title.setText(label);
        
        ListView lv = (ListView)findViewById(R.id.serverConfigurationItems);
        adapter = new ServerCloudListAdapter(this,this);
        lv.setAdapter(adapter);
        
    	// AccountManager exists only from API 5; names containing "@" are kept once each, in the
    	// order returned.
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
        
    	
    	SharedPreferences prefs = getSharedPreferences("proxy", Context.MODE_PRIVATE);

    	// Prefills the email saved by the last successful login or account creation.
    	this.email = prefs.getString("email", "");
        
    	// Runs last, so saved instance values win over the preference value.
    	restoreState(savedInstanceState);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	    // Dialogs still showing are dismissed and cleared so their windows do not outlive the
	    // activity.
	    if(progressDialog != null && progressDialog.isShowing())
	    {
	        progressDialog.dismiss();	
	        progressDialog = null;
	    }
		if(dialog != null && dialog.isShowing())
		{
			dialog.dismiss();
			dialog = null;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Servers are saved only when there are some, each as a JSON string. The account JSON from
		// cloudService is fed back through loadAccount in restoreState.
		if(servers.length > 0)
		{
			ArrayList<String> serverList = new ArrayList<String>();
			for(int i=0;i<servers.length;i++)
				serverList.add(servers[i].toJson());
			outState.putStringArrayList("servers", serverList);
		}
		outState.putString("email", this.email);
		outState.putString("password", this.password);
		outState.putString("account", this.cloudService.getAccountJson());
	}
}
