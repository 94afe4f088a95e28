/*
 * Binds the add/edit server form view to a server JSON object. fillForm loads an existing object
 * into the fields and remembers it, and toJson writes the fields back into that same object or
 * into a new one with a fresh id. clearForm forgets the object, so the next toJson creates a new
 * server. The back button clears and then hides the form.
 */
package ru.mellalix.serverstatus.servers;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import java.util.Random;

import org.json.JSONObject;

import ru.mellalix.serverstatus.R;

public class ServerForm {

	private View root;
	/**
	 * The object being edited, which is the same instance the caller passed to fillForm, so toJson
	 * changes it in place. Null means a new server.
	 */
	private JSONObject server = null;

	public ServerForm(View root) {
		this.root = root;
		
		// Listen when user want to return
		root.findViewById(R.id.backServer).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clearForm();
				hide();
			}
		});
	}
	
	// Set empty value
	public void clearForm(){
        server = null;
        ((EditText)this.root.findViewById(R.id.form_ip)).setText("");
        ((EditText)this.root.findViewById(R.id.form_name)).setText("");
        ((EditText)this.root.findViewById(R.id.form_password)).setText("");
        ((EditText)this.root.findViewById(R.id.form_port)).setText("");
        ((EditText)this.root.findViewById(R.id.form_url)).setText("");
        ((EditText)this.root.findViewById(R.id.form_user)).setText("");
        ((CheckBox)this.root.findViewById(R.id.form_request)).setChecked(false);
	}
	
	// Fill form with data of server object
	public void fillForm(JSONObject server){
		try {
			
			// getString throws on any missing key, which leaves the fields after it unchanged
			// while this.server is already set.
			this.server = server;
			
			((EditText)this.root.findViewById(R.id.form_name)).setText(this.server.getString("name"));
	        ((EditText)this.root.findViewById(R.id.form_url)).setText(this.server.getString("url"));
	        ((EditText)this.root.findViewById(R.id.form_ip)).setText(this.server.getString("ip"));
	        ((EditText)this.root.findViewById(R.id.form_user)).setText(this.server.getString("user"));
	        ((EditText)this.root.findViewById(R.id.form_password)).setText(this.server.getString("pass"));
	        ((EditText)this.root.findViewById(R.id.form_port)).setText(this.server.getString("port"));
	        ((CheckBox)this.root.findViewById(R.id.form_request)).setChecked(this.server.getBoolean("isRequest"));
			
		} catch (Exception e){
			e.printStackTrace();
		}
	}
	
	// Check form to validate
	public Boolean isValid(){
		// Only name and url are required. The SSH fields and the port may stay empty.
		Boolean result = true;
		if(((EditText)this.root.findViewById(R.id.form_name)).getText().toString().equals("")){
			result = false;
		}
		if(((EditText)this.root.findViewById(R.id.form_url)).getText().toString().equals("")){
			result = false;
		}
		return result;
	}
	
	// Return form value as json object server
	public JSONObject toJson(){
		try {
			
			if(server == null){
				server = new JSONObject();
				Random random = new Random();
				// nextInt(899998) gives 0 to 899997, so ids run from 100001 to 999998 and always
				// have six digits.
				String id = Integer.toString(random.nextInt(899998) + 100001);
				server.put("id", id);
				// isNew is true only for objects created here. An edited object keeps every other
				// key it already had, such as _status.
				server.put("isNew", true);
			} else {
				server.put("isNew", false);
			}
			
			server.put("name", ((EditText)this.root.findViewById(R.id.form_name)).getText().toString());
			server.put("url", ((EditText)this.root.findViewById(R.id.form_url)).getText().toString());
            // The port is stored as text and is parsed to a number only when connecting.
            server.put("isRequest", ((CheckBox)this.root.findViewById(R.id.form_request)).isChecked());
			server.put("ip", ((EditText)this.root.findViewById(R.id.form_ip)).getText().toString());
			server.put("user", ((EditText)this.root.findViewById(R.id.form_user)).getText().toString());
			server.put("pass", ((EditText)this.root.findViewById(R.id.form_password)).getText().toString());
			server.put("port", ((EditText)this.root.findViewById(R.id.form_port)).getText().toString());
			
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
		return server;
	}

	public void show(){
		this.root.setVisibility(View.VISIBLE);
	}
	
	public void hide(){
		this.root.setVisibility(View.GONE);
	}
}
