/*
 * Builds a menu of ways to start or arrange a game and routes each choice to another screen, a
 * dialog, a contact pick, an email chooser or a server request. onCreate inflates the layout and
 * stacks the menu rows into buttonList, each with its own click listener. The contact flow goes
 * from the permission check, or straight to the picker, into onActivityResult. There the contact's
 * email addresses are offered, searchPlayerByEmail looks one up on the server, and its dialog
 * calls addPlayerToList or sendGameInvitation. Server callbacks post UI work through mainHandler,
 * which onDestroy clears so that late callbacks return early, and onStart closes the screen when
 * stored login credentials are absent.
 */
package com.ralnovio.seabattleworld.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ralnovio.seabattleworld.AppConstants;
import com.ralnovio.seabattleworld.PlayerSummary;
import com.ralnovio.seabattleworld.PlayerSummaryFactory;
import com.ralnovio.seabattleworld.R;
import com.ralnovio.seabattleworld.network.ResponseListener;
import com.ralnovio.seabattleworld.network.ServerException;
import com.ralnovio.seabattleworld.network.ServerRequests;
import com.ralnovio.seabattleworld.network.ServerRequests2;
import com.ralnovio.seabattleworld.utils.AppUtils;
import com.ralnovio.seabattleworld.utils.MenuViewFactory;
import com.ralnovio.seabattleworld.widget.BackButton;

import java.util.ArrayList;

public class NewGameActivity extends Activity {
    /**
     * Request codes that tell onRequestPermissionsResult and onActivityResult which flow a
     * callback belongs to; the permission code is matched only in the permission switch and the
     * other two only in the activity-result switch.
     */
    private static final int REQUEST_CONTACTS_PERMISSION = 100;
    private static final int REQUEST_PICK_CONTACT = 1001;
    private static final int REQUEST_SEND_EMAIL = 1002;
    /**
     * View references are kept so onDestroy can detach the back button, unbind drawables from the
     * root and clear the menu rows.
     */
    private BackButton backButton;
    private LinearLayout buttonList;
    /**
     * Index chosen in the most recent list dialog, shared by two dialogs: in the search-result
     * dialog 0 adds a friend and 1 sends an invitation, while the contact email dialog overwrites
     * it with the tapped row.
     */
    int selectedChoice;
    /**
     * Main-looper handler that moves server callbacks onto the UI thread; it is null once
     * onDestroy runs, and the callbacks that post through it check for null first.
     */
    private Handler mainHandler;
    private RelativeLayout rootLayout;

    /**
     * Closes the screen when either stored credential is missing; getString falls back to the
     * empty default, so an absent key and an empty value are treated alike.
     */
    private void finishIfNotLoggedIn() {
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        String email = settings.getString("email", "");
        String password = settings.getString("password", "");
        if (email.equals("") || password.equals("")) {
            finish();
        }
    }

    /**
     * Sends an add-friend request for the given player id with the stored credentials. The reply
     * arrives in onFailure, where a toast confirms the add and the screen closes; onResponse does
     * nothing.
     */
    private void addPlayerToList(int playerId) {
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String email = settings.getString("email", "");
        String password = settings.getString("password", "");
        ServerRequests2.addFriend(this, email, password, playerId, new ResponseListener() {

            @Override
            public void onResponse(ServerException error) {
                // We don't care about this response
            }

            @Override
            public void onFailure(final String response) {
                // After onDestroy the handler is null, so a reply that arrives late is dropped
                // instead of touching a destroyed activity.
                if (mainHandler == null) {
                    return;
                }
                mainHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        Toast.makeText(
                                getApplicationContext(),
                                getString(R.string.added_user_to_your_list),
                                Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });
            }
        });
    }

    /**
     * Looks up the player with the given email and, if the reply parses, offers a two-item dialog
     * to add them as a friend or invite them to a game. Searching for the player's own stored
     * email stops early with a message dialog and sends no request.
     */
    private void searchPlayerByEmail(final String targetPlayerEmail) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String currentPlayerEmail = settings.getString("email", "");
        if (currentPlayerEmail.equals(targetPlayerEmail)) {
            AppUtils.showMessageDialog(this,
                    getString(
                            R.string.bw),
                    getString(
                            R.string.this_is_your_email));
            return;
        }

        settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        currentPlayerEmail = settings.getString("email", "");
        // The allow_http preference, false when unset, is passed to the request unchanged.
        ServerRequests2.searchUser(this, currentPlayerEmail, targetPlayerEmail,
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("allow_http", false),
                new ResponseListener() {

                    @Override
                    public void onResponse(ServerException error) {

                    }

                    @Override
                    public void onFailure(final String response) {
                        if (mainHandler == null) {
                            return;
                        }
                        mainHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                // A reply that PlayerSummaryFactory cannot parse yields null, and
                                // then no dialog is shown.
                                final PlayerSummary playerSummary = PlayerSummaryFactory.parsePlayerSummary(response);
                                if (playerSummary == null) {
                                    return;
                                }
                                // Reset before the dialog opens because no item is pre-checked
                                // (checked index -1). Pressing OK without tapping a row therefore
                                // runs case 0 and adds the parsed player id as a friend.
                                selectedChoice = 0;
                                AlertDialog.Builder dialog = new AlertDialog.Builder(NewGameActivity.this);
                                dialog.setTitle(R.string.invite);
                                dialog.setIcon(R.mipmap.ic_launcher);
                                // Item order matters: indexes 0 and 1 here match the case labels
                                // in the OK handler below.
                                final CharSequence[] items = new CharSequence[]{
                                        String.format(
                                                getString(
                                                        R.string.add_player_as_a_friend),
                                                playerSummary.getName()),
                                        String.format(
                                                getString(
                                                        R.string.invite_player_to_a_game_of_seabattle),
                                                playerSummary.getName())};

                                dialog.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        selectedChoice = i;
                                    }
                                });
                                dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // Case 0 uses the numeric player id and case 1 the email
                                        // from the summary; any other value does nothing.
                                        switch (selectedChoice) {
                                            case 0 :
                                                addPlayerToList(playerSummary.getPlayerId());
                                                break;
                                            case 1:
                                                sendGameInvitation(playerSummary.getEmail());
                                                break;
                                        }
                                    }
                                });
                                dialog.setNegativeButton(R.string.cancel, null);
                                dialog.show();
                            }
                        });
                    }
                });
    }

    /**
     * Opens the system chooser for an email app with the given subject and body. It requests a
     * result so that onActivityResult can record the invitation under REQUEST_SEND_EMAIL.
     */
    private void sendInvitationEmail(String subject, String body) {
        try {
            final Intent emailIntent = new Intent(Intent.ACTION_SEND);
            // The message/rfc822 type limits the chooser to apps that handle email messages.
            emailIntent.setType("message/rfc822");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{
                    ""
            });
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            emailIntent.putExtra(Intent.EXTRA_TEXT, body);
            emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                startActivityForResult(
                        Intent.createChooser(emailIntent, getString(R.string.sending_invitation)), REQUEST_SEND_EMAIL);
            } catch (ActivityNotFoundException ex) {
                // When no app accepts the chooser intent, a toast is shown instead of the
                // exception propagating.
                Toast.makeText(getApplicationContext(), getString(R.string.no_email_client), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
            // Any other exception while building or starting the intent ends in a generic toast.
            Toast.makeText(getApplicationContext(), getString(R.string.unable_to_send_email), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Inflates the layout and binds the views that the rest of the class fills and releases. It
     * must run before any add...Button method, since those append to buttonList.
     */
    private void initViews() {
        setContentView(R.layout.newgame);
        rootLayout = (RelativeLayout) findViewById(R.id.relativeLayout);
        buttonList = (LinearLayout) findViewById(R.id.newGameWithList);
        backButton = (BackButton) findViewById(R.id.backButton);
        // Paired with detach in onDestroy.
        backButton.attach(this);
    }

    /**
     * Asks the server to send a game invitation to the target email using the stored credentials,
     * then reports the outcome from the reply string delivered to onFailure.
     */
    private void sendGameInvitation(String targetPlayerEmail) {
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String currentPlayerEmail = settings.getString("email", "");
        String password = settings.getString("password", "");
        ServerRequests.sendInvitation(this, currentPlayerEmail, password, targetPlayerEmail, new ResponseListener() {

            @Override
            public void onResponse(ServerException error) {
                // We don't care about this response
            }

            @Override
            public void onFailure(final String response) {
                if (mainHandler == null) {
                    return;
                }
                mainHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        // The activity may be closing by the time the post runs, and then no
                        // dialog or toast is shown.
                        if (isFinishing()) {
                            return;
                        }
                        String title = getString(R.string.invite);
                        String text = getString(R.string.you_cannot_start_anymore_games);
                        // The reply string selects the outcome. "2" shows the unknown-player
                        // dialog and "4" shows the dialog built from title and text. Any other
                        // value shows the invitation-sent toast and closes the screen.
                        if (response.equals("2")) {
                            AppUtils.showMessageDialog(NewGameActivity.this,
                                    "Unknown Player",
                                    "Could not find information about the other player.");
                        } else if (response.equals("4")) {
                            AppUtils.showMessageDialog(NewGameActivity.this,
                                    title,
                                    text);
                        } else {
                            Toast.makeText(getApplicationContext(),
                                    getString(R.string.game_invitation_was_sent),
                                    Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    }
                });
            }
        });
    }

    /**
     * Registers the player for a random match through updateUser with the stored credentials. The
     * reply text is not read: its arrival alone opens the pairing dialog.
     */
    private void joinRandomGame() {
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        String email = settings.getString("email", "");
        String password = settings.getString("password", "");
        ServerRequests.updateUser(this, email, password, new ResponseListener() {

            @Override
            public void onResponse(ServerException error) {
                // We don't care about this response
            }

            @Override
            public void onFailure(String response) {
                // setCancelable(false) means the back key cannot dismiss this dialog; only OK
                // closes it, and OK also finishes the activity.
                AlertDialog.Builder dialog = new AlertDialog.Builder(NewGameActivity.this)
                        .setTitle(R.string.pairing_in_progress)
                        .setIcon(R.mipmap.ic_launcher)
                        .setCancelable(false)
                        .setMessage(R.string.you_have_been_registerd_for_random)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });
                dialog.show();
            }
        });
    }

    /**
     * Adds the address-book row, whose listener starts the permission and contact-pick flow that
     * ends in onActivityResult.
     */
    private void addContactsButton() {
        final View emailSelectButton = MenuViewFactory.createRankingView(
                getApplicationContext(),
                MenuViewFactory.MenuPosition.MIDDLE,
                (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE),
                "user",
                (int) (45 * MenuViewFactory.getDisplayMetrics(this).density),
                getString(R.string.contact),
                getString(R.string.choose_a_person_from_address_book),
                new ContactsPickListener());
        buttonList.addView(emailSelectButton);
    }

    /**
     * Adds the find-player row in SINGLE position; onCreate surrounds it with spacer views.
     */
    private void addFindPlayerButton() {
        final View emailSelectButton = MenuViewFactory.createRankingView(
                getApplicationContext(),
                MenuViewFactory.MenuPosition.SINGLE,
                (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE),
                "find_player",
                (int) (45 * MenuViewFactory.getDisplayMetrics(this).density),
                getString(R.string.find_player),
                getString(R.string.search_for_player),
                new FindPlayerListener());
        buttonList.addView(emailSelectButton);
    }

    private void addFriendsButton() {
        // The size argument, here and in the other rows, is 45 scaled by the display density and
        // truncated to int: 90 on a density-2.0 screen, or 67 at density 1.5 (67.5 truncated).
        final View friendSelectButton = MenuViewFactory.createRankingView(
                getApplicationContext(),
                MenuViewFactory.MenuPosition.MIDDLE,
                (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE),
                "settings_friends",
                (int) (45 * MenuViewFactory.getDisplayMetrics(this).density),
                getString(R.string.friend),
                getString(R.string.choose_a_rw_friend),
                new FriendsListener());
        buttonList.addView(friendSelectButton);
    }

    private void addInvitePlayerButton() {
        // With logging enabled the row uses the TOP position, otherwise SINGLE, so its look
        // depends on AppConstants.logEnabled.
        final MenuViewFactory.MenuPosition position =
                AppConstants.logEnabled ? MenuViewFactory.MenuPosition.TOP : MenuViewFactory.MenuPosition.SINGLE;
        final View invitePlayerButton = MenuViewFactory.createRankingView(
                getApplicationContext(),
                position,
                (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE),
                "invite_player",
                (int) (45 * MenuViewFactory.getDisplayMetrics(this).density),
                getString(R.string.invite_player),
                getString(R.string.invite_s_friend_to_bw),
                new InvitePlayerListener());
        buttonList.addView(invitePlayerButton);
    }

    /**
     * Adds the previous-opponents row; it uses the same "user" icon name as the contacts row.
     */
    private void addPreviousOpponentsButton() {
        final View previousOpponentsButton = MenuViewFactory.createRankingView(
                getApplicationContext(),
                MenuViewFactory.MenuPosition.MIDDLE,
                (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE),
                "user",
                (int) (45 * MenuViewFactory.getDisplayMetrics(this).density),
                getString(R.string.previous_opponents),
                getString(R.string.choose_a_previous_opponent),
                new PreviousOpponentsListener());
        buttonList.addView(previousOpponentsButton);
    }

    /**
     * The BOTTOM position ends the block of rows that onCreate adds before the first spacer.
     */
    private void addRandomOpponentButton() {
        final View addRandomOpponentButton = MenuViewFactory.createRankingView(
                getApplicationContext(),
                MenuViewFactory.MenuPosition.BOTTOM,
                (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE),
                "random_player",
                (int) (45 * MenuViewFactory.getDisplayMetrics(this).density),
                getString(R.string.random_opponent),
                "Game with random opponent",
                new RandomGameListener());
        buttonList.addView(addRandomOpponentButton);
    }

    /**
     * Handles the two activity results. A picked contact is resolved to its email addresses, which
     * are offered in a list, and choosing one hands it to searchPlayerByEmail. Returning from the
     * email chooser saves the InviteFriend achievement.
     */
    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);

        // Created before the switch but filled only by the contact branch.
        final ArrayList<String> emails = new ArrayList<String>();
        switch (reqCode) {
            case (REQUEST_PICK_CONTACT):
                if (resultCode == Activity.RESULT_OK) {
                    // Only the first row of the picked contact's cursor is read.
                    Cursor cursor = managedQuery(data.getData(), null, null, null, null);
                    if (cursor.moveToFirst()) {

                        // The contact _ID links the contact to its rows in the email data table
                        // queried next.
                        String contactId =
                                cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));

                        Cursor emailCursor = getContentResolver().query(
                                ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                                null,
                                ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
                                new String[]{contactId}, null);
                        // Each email row of the contact is added in query order, duplicates
                        // included; duplicates are removed when the adapter is filled below.
                        while (emailCursor.moveToNext()) {
                            String email = emailCursor.getString(emailCursor.getColumnIndex(
                                    ContactsContract.CommonDataKinds.Email.DATA));
                            emails.add(email);

                        }
                        // Closed here because it comes from getContentResolver().query, unlike the
                        // activity-managed cursor above.
                        emailCursor.close();

                        String name = cursor.getString(cursor.getColumnIndex(
                                ContactsContract.Contacts.DISPLAY_NAME));
                        // A contact without any email address gets a message dialog with the
                        // contact's name, and no list is shown.
                        if (emails.isEmpty()) {
                            AppUtils.showMessageDialog(this, getString(R.string.contact),
                                    String.format(getString(R.string.player_is_not_register), name));
                            return;
                        }
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        final String bodyText = String.format(getString(R.string.invite_), name);
                        builder.setTitle(bodyText);
                        builder.setIcon(R.mipmap.ic_launcher);
                        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this,
                                android.R.layout.select_dialog_item);
                        // getPosition returns -1 for an item not yet in the adapter, so each
                        // address appears once: emails [a, b, a] become list rows [a, b].
                        for (String email : emails) {
                            if (arrayAdapter.getPosition(email) < 0) {
                                arrayAdapter.add(email);
                            }
                        }
                        builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // which indexes the deduplicated adapter rather than the emails
                                // list, so the address is read back from the adapter.
                                selectedChoice = which;
                                searchPlayerByEmail(arrayAdapter.getItem(selectedChoice));
                            }

                        });
                        builder.setNegativeButton(R.string.cancel, null);
                        builder.show();
                    }
                }
                break;
            case (REQUEST_SEND_EMAIL) :
                // Runs for any result code from the chooser, including cancel, and records the
                // achievement with the stored credentials.
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
                final String email = settings.getString("email", "");
                final String password = settings.getString("password", "");
                ServerRequests.saveAchievement(this, email, password,
                        "InviteFriend");
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The main-looper handler is created before any row exists, so every server request a row
        // can start finds it set.
        super.onCreate(savedInstanceState);
        mainHandler = new Handler(Looper.getMainLooper());

        initViews();

        // Rows are added in display order: three MIDDLE rows and a BOTTOM row form the first
        // block, the find-player row stands alone, and the invite row comes last.
        addFriendsButton();
        addPreviousOpponentsButton();
        addContactsButton();
        addRandomOpponentButton();
        // Empty TextViews serve as vertical spacers between the blocks.
        TextView tv = new TextView(this);
        tv.setText("");
        buttonList.addView(tv);
        addFindPlayerButton();

        tv = new TextView(this);
        tv.setText("");
        buttonList.addView(tv);

        addInvitePlayerButton();
    }

    @Override
    protected void onDestroy() {
        // Releases in order: detach the back button, unbind drawables from the root, remove the
        // menu rows, then drop the references.
        super.onDestroy();
        if (backButton != null) {
            backButton.detach();
        }
        AppUtils.unbindDrawables(rootLayout);
        backButton = null;
        if (buttonList != null){
            buttonList.removeAllViews();
        }
        buttonList = null;
        rootLayout = null;
        // Clearing the handler makes pending server callbacks return without posting, since they
        // check it for null first.
        mainHandler = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CONTACTS_PERMISSION: {
                // grantResults can be empty when the request is interrupted, so its length is
                // checked before index 0 is read.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent contactPickerIntent = new Intent(Intent.ACTION_PICK,
                            ContactsContract.Contacts.CONTENT_URI);
                    startActivityForResult(contactPickerIntent, REQUEST_PICK_CONTACT);
                } else {
                    Toast.makeText(getApplicationContext(), "Permission denied", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Checks the login on every start, not only on creation, so returning to the screen after the
     * credentials were cleared also closes it. The check is skipped when the activity is already
     * finishing.
     */
    @Override public void onStart() {
        super.onStart();
        if (!isFinishing()) {
            finishIfNotLoggedIn();
        }
    }

    /**
     * Requests READ_CONTACTS when it is not yet granted; the picker then opens from
     * onRequestPermissionsResult instead of here.
     */
    private class ContactsPickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (ContextCompat.checkSelfPermission(getBaseContext(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(NewGameActivity.this,
                        new String[]{Manifest.permission.READ_CONTACTS},
                        REQUEST_CONTACTS_PERMISSION);
            } else {
                Intent contactPickerIntent = new Intent(Intent.ACTION_PICK,
                        ContactsContract.Contacts.CONTENT_URI);
                startActivityForResult(contactPickerIntent, REQUEST_PICK_CONTACT);
            }
        }
    }

    /**
     * Opens the find-player screen by its action string, passing FROM_ACTIVITY as
     * newgame_findplayer.
     */
    private class FindPlayerListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            Intent i = new Intent("com.ralnovio.seabattleworld.activity.FIND_PLAYER");
            i.putExtra("FROM_ACTIVITY", "newgame_findplayer");
            startActivity(i);
        }
    }

    /**
     * Opens the previous-opponents screen and passes the same FROM_ACTIVITY value, newgame_friend,
     * as the friends row.
     */
    private class PreviousOpponentsListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            Intent i = new Intent("com.ralnovio.seabattleworld.activity.PREVIOUS_OPPONENTS");
            i.putExtra("FROM_ACTIVITY", "newgame_friend");
            startActivity(i);
        }
    }

    /**
     * Opens the friends screen by its action string.
     */
    private class FriendsListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            Intent i = new Intent("com.ralnovio.seabattleworld.activity.FRIENDS");
            i.putExtra("FROM_ACTIVITY", "newgame_friend");
            startActivity(i);
        }
    }

    /**
     * Asks for confirmation before joining a random game: only OK calls joinRandomGame, and cancel
     * just closes the dialog.
     */
    private class RandomGameListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(NewGameActivity.this);
            dialog.setIcon(R.mipmap.ic_launcher);
            dialog.setTitle(getString(R.string.game_with_random_opponent));
            dialog.setMessage(getString(R.string.which_random_game));
            dialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    joinRandomGame();
                }
            });
            dialog.setNegativeButton(R.string.cancel, null);
            dialog.show();
        }

    }

    private class InvitePlayerListener implements View.OnClickListener {

        /**
         * Composes the invitation email. The subject is the join_bw_and_play string, and the body
         * fills join_bw_and_play_info with the stored nickname (empty if unset) and two fixed
         * address strings.
         */
        @Override
        public void onClick(View v) {
            String bodyText = getString(R.string.join_bw_and_play);

            String emailText = String.format(
                    getString(R.string.join_bw_and_play_info),
                    PreferenceManager.getDefaultSharedPreferences(NewGameActivity.this).getString("nickname", ""),
                    "https://play.google.com/store/apps/details?id=com.ralnovio.seabattleworld",
                    "http://itunes.apple.com/us/app/battleships-world/id625978522?mt=8");
            sendInvitationEmail(bodyText, emailText + "");
        }
    }
}
