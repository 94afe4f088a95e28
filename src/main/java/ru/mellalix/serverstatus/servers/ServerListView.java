/*
 * Builds and updates one row per saved server inside the serverlist layout. createServerView
 * inflates a row, tags it with the server id, paints its status through fillServerStatus and wires
 * its tap, remove, ssh and edit buttons. refreshServerView later finds the row by that id tag and
 * repaints it from a newer server object. Remove edits the SERVERS preference directly, ssh opens
 * SSHActivity with the server JSON, and edit hands the object to ServerForm.
 */
package ru.mellalix.serverstatus.servers;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.mellalix.serverstatus.R;
import ru.mellalix.serverstatus.SSHActivity;
import ru.mellalix.serverstatus.b.MessageOverlay;
import ru.mellalix.serverstatus.b.Preferences;

public class ServerListView {

    private View container;
    private MessageOverlay overlay;
    private ServerForm form;

    public ServerListView(MessageOverlay overlay, View container, ServerForm form){
        this.overlay = overlay;
        this.container = container;
        this.form = form;
    }

    /**
     * Paints status in three levels. It starts at OK, request problems lower it to warning, and an
     * unreachable url lowers it to error, which is checked last so it always wins. For example,
     * _status true with _request {"db":"ok","disk":"full"} gives a green db line, a red disk line
     * that shows "full" when tapped, and the warning state.
     */
    private View fillServerStatus(View target, final JSONObject server){

        try {

            GridLayout table = (GridLayout)target.findViewWithTag("requestData");
            // The request table is rebuilt from scratch, so a refresh does not stack old lines on
            // top of new ones.
            table.removeAllViews();

            ((ImageView)target.findViewWithTag("statusIcon")).setImageResource(R.drawable.icon_status_ok);
            ((ImageView)target.findViewWithTag("statusIconEx")).setImageResource(R.drawable.icon_status_ok);

            ((ImageView)target.findViewWithTag("statusGlobal")).setImageResource(R.drawable.icon_server_on);
            ((TextView)target.findViewWithTag("statusText")).setText(R.string.status_ok);
            ((TextView)target.findViewWithTag("serverName")).setText(server.getString("name"));

            if(server.getBoolean("isRequest")){

                if(server.has("_request") && !server.isNull("_request")){
                    Iterator<String> iterator = server.getJSONObject("_request").keys();
                    Boolean isExOk = true;
                    while(iterator.hasNext()){
                        String key=iterator.next();
                        final Object value = server.getJSONObject("_request").get(key);

                        View component = overlay.getActivity().getLayoutInflater().inflate(R.layout.tpl_server_component, table, false);
                        // Values are compared by their string form, ignoring case, so "OK" and
                        // "ok" both pass. Anything else, numbers and nested objects included,
                        // marks that line as an error.
                        if(!value.toString().toLowerCase().equals("ok")){
                            ((ImageView)component.findViewById(R.id.status)).setImageResource(R.drawable.icon_status_error);

                            component.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    overlay.showTip(value.toString());
                                }
                            });
                            isExOk = false;
                        }
                        ((TextView)component.findViewById(R.id.name)).setText(key);
                        table.addView(component);
                    }

                    if(!isExOk){
                        ((ImageView)target.findViewWithTag("statusIconEx")).setImageResource(R.drawable.icon_status_error);
                        ((ImageView)target.findViewWithTag("statusGlobal")).setImageResource(R.drawable.icon_server_warning);
                        ((TextView)target.findViewWithTag("statusText")).setText(R.string.status_warning);
                    }
                } else {
                    ((ImageView)target.findViewWithTag("statusIconEx")).setImageResource(R.drawable.icon_status_error);
                    ((ImageView)target.findViewWithTag("statusGlobal")).setImageResource(R.drawable.icon_server_warning);
                    ((TextView)target.findViewWithTag("statusText")).setText(R.string.status_warning);

                    // A request-enabled server whose fetch failed or has not run gets a single
                    // request-failed line in place of the table.
                    View component = overlay.getActivity().getLayoutInflater().inflate(R.layout.tpl_server_component, table, false);
                    ((ImageView)component.findViewById(R.id.status)).setImageResource(R.drawable.icon_status_error);
                    ((TextView)component.findViewById(R.id.name)).setText(R.string.request_failed);
                    table.addView(component);
                }
            }

            // A missing _status, as on a server not checked yet, counts as unreachable.
            if(!server.has("_status") || !server.getBoolean("_status")){
                ((ImageView)target.findViewWithTag("statusIcon")).setImageResource(R.drawable.icon_status_error);
                ((ImageView)target.findViewWithTag("statusIconEx")).setImageResource(R.drawable.icon_status_error);
                ((ImageView)target.findViewWithTag("statusGlobal")).setImageResource(R.drawable.icon_server_off);
                ((TextView)target.findViewWithTag("statusText")).setText(R.string.status_error);
            }

        } catch (Exception e){
            e.printStackTrace();
        }

        return target;
    }

    public View createServerView(final JSONObject server){
        LinearLayout parent = (LinearLayout) container.findViewById(R.id.serverlist);
        final View view = overlay.getActivity().getLayoutInflater().inflate(R.layout.tpl_server_view, parent, false);
        try {

            // The id tag is what refreshServerView searches for, so it must stay unique among the
            // rows.
            view.setTag(server.getString("id"));

            final View row = fillServerStatus(view, server);

            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the row toggles its action buttons between visible and gone.
                    if(row.findViewWithTag("buttons").getVisibility() == View.GONE){
                        row.findViewWithTag("buttons").setVisibility(View.VISIBLE);
                    } else {
                        row.findViewWithTag("buttons").setVisibility(View.GONE);
                    }
                }
            });

            row.findViewWithTag("remove").setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        String stringList = Preferences.load(overlay.getContext(), "SERVERS");
                        if(stringList != null){

                            // Rebuilds the stored list with every entry except this id, so any
                            // duplicates of the id are dropped too. The row leaves the screen even
                            // when nothing was stored.
                            JSONObject newList = new JSONObject();
                            newList.put("servers", new JSONArray());

                            JSONObject currentList = new JSONObject(stringList);
                            for(int i = 0; i < currentList.getJSONArray("servers").length(); i++){
                                if(!currentList.getJSONArray("servers").getJSONObject(i).getString("id").equals(server.getString("id"))){
                                    newList.getJSONArray("servers").put(currentList.getJSONArray("servers").getJSONObject(i));
                                }
                            }
                            Preferences.save(overlay.getContext(), "SERVERS", newList.toString());
                        }
                        ((ViewGroup) row.getParent()).removeView(row);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            row.findViewWithTag("ssh").setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // SSH needs only ip and user to be filled. The password and port are
                        // passed as stored and checked only when connecting.
                        if(!server.getString("ip").equals("") && !server.getString("user").equals("")){
                            Intent intent = new Intent(overlay.getContext(), SSHActivity.class);
                            // SSHActivity reads this same extra name and parses it back into JSON.
                            intent.putExtra("server", server.toString());
                            overlay.getActivity().startActivity(intent);
                        } else {
                            overlay.showErrorResource(R.string.ssh_not_availble);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            row.findViewWithTag("edit").setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clearing first resets the form's remembered object and the checkbox, then
                    // fillForm takes this row's object, so saving edits the very object the row
                    // holds.
                    form.clearForm();
                    form.fillForm(server);
                    form.show();
                }
            });
            parent.addView(row);

            return row;

        } catch (Exception e){
            e.printStackTrace();
            // Null when a step before addView throws, such as a server without an id. The row is
            // then not added.
            return null;
        }
    }

    public void refreshServerView(JSONObject server){
        try {
            // Finds the row by the id tag set in createServerView and repaints it in place,
            // keeping its existing listeners.
            View target = container.findViewWithTag(server.getString("id"));
            fillServerStatus(target, server);
        } catch (Exception e){
            e.printStackTrace();
        }
    }
}
