/*
 * Shows the signed-in player's blocked users and lets them unblock one. onCreate builds the views
 * and a Handler on the main looper. Each onStart checks the stored credentials and asks the server
 * for the blocked list. The reply is newline-separated text, posted through the Handler, and it
 * rebuilds one row per parsed player. Tapping a row asks for confirmation, sends an unblock
 * request and reloads the list once the reply comes back; onDestroy nulls the Handler and list so
 * later replies are dropped.
 */
package com.ralnovio.seabattleworld.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnovio.seabattleworld.PlayerSummary;
import com.ralnovio.seabattleworld.PlayerSummaryFactory;
import com.ralnovio.seabattleworld.R;
import com.ralnovio.seabattleworld.network.ResponseListener;
import com.ralnovio.seabattleworld.network.ServerException;
import com.ralnovio.seabattleworld.network.ServerRequests2;
import com.ralnovio.seabattleworld.utils.AppUtils;
import com.ralnovio.seabattleworld.utils.MenuViewFactory;
import com.ralnovio.seabattleworld.utils.DrawableCache;
import com.ralnovio.seabattleworld.widget.BackButton;

public class BlockedUsersActivity extends Activity {
    private BackButton backButton;
    private BackButton findButton;
    private LinearLayout blockedUserList;
    private RelativeLayout relativeLayout;
    /**
     * Main-looper handler that server callbacks post their view work through; set to null in
     * onDestroy, which loadBlockedUsers checks before posting.
     */
    private Handler handler;
    private TextView blockHeader;
    /**
     * Closes the screen when the stored email or password is empty; a missing key reads as "" too,
     * so an account that never logged in also finishes.
     */
    private void checkCredentials(){
        if(PreferenceManager.getDefaultSharedPreferences(this).getString("email", "").equals("")||
                PreferenceManager.getDefaultSharedPreferences(this).getString("password", "").equals(""))
            finish();
    }
    /**
     * A single listener instance serves every row, since each row carries its own player in its
     * view tag.
     */
    private final UnblockClickListener unblockListener = new UnblockClickListener();
    private class UnblockClickListener implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            // The tag was set to the row's PlayerSummary in addBlockedUserView, so the dialog acts
            // on the tapped player.
            final PlayerSummary player = (PlayerSummary) v.getTag();
            new AlertDialog.Builder(BlockedUsersActivity.this)
                    .setTitle(R.string.unblock_user).setIcon(R.mipmap.ic_launcher).setMessage(R.string.unblock_user_info).
                    setPositiveButton(R.string.unblock_user, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            unblockUser(player.getPlayerId());
                        }
                    }).setNegativeButton(R.string.cancel, null).show();
        }
    }

    /**
     * Sends the unblock request with the stored credentials and the player id as a decimal string,
     * then refreshes the list when the server answers.
     */
    private void unblockUser(int id) {
        ServerRequests2.unblockUser(this, PreferenceManager.getDefaultSharedPreferences(this).getString("email", ""),
                PreferenceManager.getDefaultSharedPreferences(this).getString("password", ""),
                String.valueOf(id), new ResponseListener() {
            // The server's reply text is delivered through onFailure, which is where the result is
            // handled; this callback does nothing.
            @Override
            public void onResponse(ServerException e) {

            }

            @Override
            public void onFailure(String response) {
                // Whatever text comes back, the whole list is reloaded on the main thread so it
                // matches the server's current state.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        loadBlockedUsers();
                    }
                });
            }
        });
    }

    /**
     * Inflates one row for a player and appends it to the list; null summaries are skipped, so
     * unparsable lines add no row.
     */
    private void addBlockedUserView(PlayerSummary playerSummary){
        if(playerSummary==null)
            return;
        View v = ((LayoutInflater) getSystemService(
                Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.blockuserlayout, null);
        ImageView imageView = (ImageView) v.findViewById(R.id.userImage);

        ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams( );
        // The icon is 60 density-independent pixels square; on a screen with density 2.0 that is
        // 120 by 120 physical pixels.
        layoutParams.height = (int)(MenuViewFactory.getDisplayMetrics(this).density * 60);
        layoutParams.width = (int)(MenuViewFactory.getDisplayMetrics(this).density * 60);
        imageView.setLayoutParams(layoutParams);
        imageView.requestLayout();
        imageView.setImageDrawable(DrawableCache.getInstance().getDrawable( getApplicationContext(), "blocked_user") );
        ((TextView)v.findViewById(R.id.nickname)).setText(playerSummary.getName());
        v.setOnClickListener(unblockListener);
        // The tag is what UnblockClickListener reads to know which player to unblock.
        v.setTag(playerSummary);
        blockedUserList.addView(v);
    }

    /**
     * Hides the header until the reply shows at least one entry, then requests the list for the
     * stored email.
     */
    private void loadBlockedUsers(){
        blockHeader.setVisibility(View.INVISIBLE);
        ServerRequests2.getBlockedUsers(this, PreferenceManager.getDefaultSharedPreferences(this).getString("email", ""),
                new ResponseListener() {
                    @Override
                    public void onResponse(ServerException e) {

                    }

                    @Override
                    public void onFailure(final String s) {
                        // Copied to a local so the null check and the post use the same reference
                        // even if onDestroy clears the field meanwhile.
                        final Handler h = handler;
                        if(h == null)
                            return;
                        h.post(new Runnable() {
                            @Override
                            public void run() {
                                // After onDestroy the list is null, so a reply arriving late is
                                // ignored here.
                                if(blockedUserList == null)
                                    return;
                                // Old rows are removed first so each reload does not append
                                // duplicates of players already shown.
                                blockedUserList.removeAllViews();
                                // one blocked player per line
                                String[] users = s.split("\\n");
                                // The header shows only when the first line has text; an empty
                                // reply splits into a single empty string and keeps it hidden,
                                // while "a\nb" gives two entries.
                                if(users.length > 0 && !users[0].isEmpty())
                                    blockHeader.setVisibility(View.VISIBLE);
                                else
                                    blockHeader.setVisibility(View.INVISIBLE);
                                for(int i = 0 ; i < users.length; i++){
                                    addBlockedUserView(PlayerSummaryFactory.parsePlayerSummary(users[i]));
                                }
                            }
                        });
                    }
                });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Credentials are checked on each start, and the list is then fetched again so changes
        // made on other screens appear.
        if(!isFinishing())checkCredentials();
        loadBlockedUsers();
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Bound to the main looper so posted runnables can safely touch the views.
        handler = new Handler(Looper.getMainLooper());
        initViews();
    }

    private void initViews(){
        setContentView(R.layout.blockedusers);
        relativeLayout = (RelativeLayout)findViewById(R.id.relativeLayout);
        blockedUserList = (LinearLayout)findViewById(R.id.blockeduserList);
        backButton = (BackButton)findViewById(R.id.backButton);
        backButton.attach(this);
        findButton = (BackButton)findViewById(R.id.findButton);
        findButton.setOnClickListener(new FindPlayerClickListener());
        blockHeader = (TextView)findViewById(R.id.blockHeader);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(backButton!=null)
            backButton.detach();
        // DrawableCache is a shared singleton, so this clears the cached drawables for every user
        // of it, not just this screen.
        DrawableCache.getInstance().clearCache();
        AppUtils.unbindDrawables(relativeLayout);
        if(blockedUserList !=null) {
            blockedUserList.removeAllViews();
        }
        // Nulling these makes callbacks that arrive after destruction hit the null checks in
        // loadBlockedUsers and stop.
        blockedUserList = null;
        backButton=null;
        handler = null;
        relativeLayout = null;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private class FindPlayerClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Opens the find-player screen through an implicit action and passes "BlockedUser" as
            // FROM_ACTIVITY.
            Intent intent = new Intent("com.ralnovio.seabattleworld.activity.FIND_PLAYER");
            intent.putExtra("FROM_ACTIVITY", "BlockedUser");
            startActivity(intent);
        }
    }
}
