/*
 * Shows a chat with one other user, keeps its messages in shared preferences and posts each new
 * message to the server. create stores the partner's id in the arguments, and onCreate reads it
 * back. onCreateView loads the saved messages through the hosting YumeMainActivity, gives a copy
 * to a YumeChatListAdapter and wires the send button. Sending appends the message to both the
 * adapter and the stored list, saves the list, then runs a background request whose outcome only
 * shows a toast. Tapping a row from the other person opens a profile.
 */
package com.pelrano.yume.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.pelrano.yume.R;
import com.pelrano.yume.model.YumeChatMessage;
import com.pelrano.yume.model.YumeUser;
import com.pelrano.yume.utils.RestfulClient;
import com.pelrano.yume.utils.ServerResponse;
import com.pelrano.yume.utils.Utils;
import com.pelrano.yume.utils.Urls;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YumeChatFragment extends Fragment {

    public static final String TAG = "com.pelrano.yume.core.YumeChatFragment";

    /**
     * Id of the other user in the chat; it picks the preferences key for stored messages and is
     * sent as targetUser.
     */
    private int userId;
    private ViewGroup rootView;
    private ListView listView;
    private YumeChatListAdapter adapter;

    private EditText message;
    private ImageButton send;

    /**
     * Stored conversation that saveChatMessages writes; the adapter holds a separate copy, so
     * every new message must be added to both lists.
     */
    private ArrayList<YumeChatMessage> messages;

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public YumeChatListAdapter getAdapter() {
        return adapter;
    }

    public void setAdapter(YumeChatListAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * Puts the partner id under the "user" argument key that onCreate reads; if the key is absent
     * there, userId stays 0.
     */
    public static YumeChatFragment create(int userId) {
        YumeChatFragment fragment = new YumeChatFragment();
        Bundle args = new Bundle();
        args.putInt("user", userId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (this.getArguments().containsKey("user")) {
            this.userId = this.getArguments().getInt("user");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(R.layout.conversation_list,
                container, false);

        listView = (ListView) rootView.findViewById(R.id.chat_list);
        TextView emptyView = (TextView) rootView.findViewById(R.id.emptyView);

        listView.setEmptyView(emptyView);

        message = (EditText) rootView.findViewById(R.id.enter_message);
        send = (ImageButton) rootView.findViewById(R.id.send_message);

        adapter = new YumeChatListAdapter(getActivity());
        listView.setAdapter(adapter);
        // The adapter gets its own copy of the loaded list, so adapter.addItem and messages.add
        // below change different lists and must both be called.
        messages = ((YumeMainActivity) getActivity()).loadChatMessages(this.userId);
        adapter.setData(new ArrayList<>(messages));

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only rows from the other person open a profile. The profile receives this chat's
                // userId under "userId", not data from the tapped row, so every such row leads to
                // the same partner.
                if (!adapter.isMine(position)) {
                    Fragment fragment = new YumeProfileFragment();
                    Bundle args = new Bundle();
                    args.putInt("userId", userId);
                    fragment.setArguments(args);

                    ((YumeMainActivity)getActivity()).addFragment(fragment, "com.pelrano.yume.core.YumeProfileFragment", true, true);
                }
            }
        });

        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty input is ignored, so a blank message is neither shown, sent nor saved.
                if (message.getText().toString() != null &&
                        !message.getText().toString().equals("")) {
                    YumeUser user = ((YumeMainActivity) getActivity()).getLoggedUser();
                    // The message carries the logged-in user's name, id and image, with the mine
                    // flag set to true so the adapter draws it with the right-side layout.
                    YumeChatMessage msg = new YumeChatMessage(user.getName(),
                            user.getUserId(), user.getImgUrl(),
                            message.getText().toString(), true);
                    adapter.addItem(msg);
                    // The text is read again here before sendMessage clears the field, so this
                    // call must come before anything that resets the EditText.
                    sendMessage(message.getText().toString());
                    // The message is stored and saved at once, whatever the server answers later.
                    messages.add(msg);
                    saveChatMessages();
                }
            }
        });


        ((YumeMainActivity) getActivity()).customizeActionBar(R.string.chat, Utils.CHAT_FRAGMENT_ID);

        return rootView;
    }

    public ArrayList<YumeChatMessage> getMessages() {
        return messages;
    }

    public void setMessages(ArrayList<YumeChatMessage> messages) {
        this.messages = messages;
    }

    /**
     * Loads the chat messages stored for the given user.
     */
    public ArrayList<YumeChatMessage> loadChatMessages(int userId) {
        // Reads the JSON array saved under "com.pelrano.CHAT_COMMENTS" plus the user id, e.g.
        // "com.pelrano.CHAT_COMMENTS42" for user 42, and turns each element back into a
        // YumeChatMessage with Gson. A missing key gives empty text and an empty list; a
        // JSONException is printed and whatever was collected so far is returned.
        SharedPreferences prefs = getActivity().getSharedPreferences("com.pelrano.SAVED_DATA",
                Context.MODE_PRIVATE);
        ArrayList<YumeChatMessage> items = new ArrayList<>();

        String json = prefs.getString("com.pelrano.CHAT_COMMENTS" + userId, "");
        if (json != "") {
            JSONArray mssgs = null;
            try {
                mssgs = new JSONArray(json);
                Gson gson = new Gson();
                for (int i = 0; i < mssgs.length(); i++) {
                    // Each element is itself a JSON string written by saveChatMessages, so
                    // toString yields the encoded object that Gson parses.
                    YumeChatMessage msg = gson.fromJson(mssgs.get(i).toString(),
                            YumeChatMessage.class);
                    items.add(msg);
                }

                return items;

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return items;
    }

    /**
     * Saves chat messages
     */
    public void saveChatMessages() {
        // Gson turns each message into a JSON string, which goes into the array as a string, so
        // two messages are stored as an array of two quoted strings; loadChatMessages expects
        // exactly this shape.
        Gson gson = new Gson();
        JSONArray mssgs = new JSONArray();

        for (int i = 0; i < messages.size(); i++) {
            mssgs.put(gson.toJson(messages.get(i), YumeChatMessage.class));
        }

        SharedPreferences prefs = getActivity().getSharedPreferences("com.pelrano.SAVED_DATA",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("com.pelrano.CHAT_COMMENTS" + userId, mssgs.toString());
        // commit writes synchronously on the calling thread, here the UI thread that runs the
        // click handler.
        edit.commit();
    }

    /**
     * Sends a chat message to the target user through the server.
     *
     * @param msg The message text to send.
     */
    private void sendMessage(String msg) {

        // Builds the request body in the background from the session access token (empty if
        // absent), the logged-in user's id, the device id, the partner id and the text. Any
        // exception is logged and leaves the result null.
        AsyncTask<String, Void, String> sendRequestTask = new AsyncTask<String, Void, String>() {

            @Override
            protected String doInBackground(String... v) {

                String result = null;
                try {
                    JSONObject holder = new JSONObject();
                    SharedPreferences settings = getActivity().
                            getSharedPreferences("com.pelrano.SESSION",
                                    Context.MODE_PRIVATE);
                    holder.put("token", settings.getString("access_token", ""));
                    holder.put("userId", ((YumeMainActivity) getActivity()).getLoggedUser().
                            getUserId());
                    holder.put("installation", Utils.getDeviceId(getActivity()));
                    holder.put("targetUser", userId);
                    holder.put("mssg", v[0]);

                    result = RestfulClient.postToUrl(Utils.SERVER_URL + Urls.USER_NEW_MSSG_URL, holder);
                } catch (Exception e) {
                    Log.e(TAG, "Error en la peticion al servidor con el id de FB", e);
                }

                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                // Results are dropped once the fragment has no activity or the activity is not in
                // the foreground, so no toast appears then.
                if (getActivity() != null && YumeMainActivity.isInForeground) {
                    if (result != null) {
                        JSONObject resultJSON = null;
                        try {
                            resultJSON = new JSONObject(result);

                            // Only a statusCode equal to RESPONSE_OK shows the sent toast, and any
                            // other code shows nothing. Unparsable text or a null result shows the
                            // problem toast.
                            if (resultJSON.getInt("statusCode") == ServerResponse.RESPONSE_OK) {
                                Log.d(null, result);
                                Toast.makeText(getActivity(), R.string.chat_sent, Toast.LENGTH_SHORT).show();
                            }

                        } catch (JSONException e) {
                            Toast.makeText(getActivity(), R.string.chat_problem, Toast.LENGTH_SHORT).show();
                            Log.d(null, e.getMessage());
                        }
                    } else {
                        Toast.makeText(getActivity(), R.string.chat_problem, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        };

        // The field is cleared right after the task starts; the text has already been passed as
        // the task's argument.
        sendRequestTask.execute(msg);
        message.setText("");
    }

}
