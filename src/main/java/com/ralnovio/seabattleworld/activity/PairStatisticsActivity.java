/*
 * Shows head-to-head game statistics between the signed-in user and one opponent, whose emails and
 * names arrive as intent extras. onCreate reads the extras, builds the views, fills both avatars
 * from the profile loader or a default drawable, sizes them, then starts the statistics request.
 * The reply text is posted to the main thread and split into lines. Each line that parses into an
 * opponent record becomes one inflated section and adds its counts to the running totals fields,
 * and a final overall section is built from those totals when more than one record was found.
 * Avatars that finish loading later arrive through AvatarListener and replace the images.
 */
package com.ralnovio.seabattleworld.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnovio.seabattleworld.R;
import com.ralnovio.seabattleworld.OpponentUser;
import com.ralnovio.seabattleworld.OpponentUserFactory;
import com.ralnovio.seabattleworld.network.ResponseListener;
import com.ralnovio.seabattleworld.network.ServerException;
import com.ralnovio.seabattleworld.network.ServerRequests2;
import com.ralnovio.seabattleworld.utils.AppUtils;
import com.ralnovio.seabattleworld.utils.MenuViewFactory;
import com.ralnovio.seabattleworld.utils.BitmapCache;
import com.ralnovio.seabattleworld.utils.DrawableCache;
import com.ralnovio.seabattleworld.utils.ProfilePictureLoader;
import com.ralnovio.seabattleworld.widget.BackButton;
import com.ralnovio.seabattleworld.widget.PieChartView;

import java.text.NumberFormat;

/**
 * This class a window that will revue statistics between an opponent and player ONLY.
 * It will pull the opponents player statistics and player's.
 *
 * It will revue statistics between the pairs.
 */
public class PairStatisticsActivity extends Activity {

    /**
     * userEmail and opponentEmail come from the "USER_EMAIL" and "opponentEmail" extras, and
     * AvatarListener compares a loaded picture's email against them to choose which image to
     * update.
     */
    private String userEmail;
    private String userNickname;
    private String opponentEmail;
    private String opponentName;

    private RelativeLayout rootLayout;

    private ImageView player1Image;
    private ImageView player2Image;

    private TextView player1Name;
    private TextView player2Name;
    private TextView overallHeader;
    private TextView reversiHeader;
    private TextView headerExtra;

    /** This allows monitoring for the activity to be back. */
    private BackButton backButton;

    /** This is our handlers for passing data. */
    private Handler mainHandler;
    /**
     * Both handlers are bound to the main looper in onCreate. onDestroy clears mainHandler, which
     * stops late avatar updates, but leaves callbackHandler set.
     */
    private Handler callbackHandler;

    /** These layouts will hold the inflated statistics views. */
    private LinearLayout overallList;
    private LinearLayout reversiList;

    /** These are the overall values for win/loss/draws. */
    private int gamesPlayed = 0;
    /**
     * These totals grow with every addPairSection call and are read only by addOverallSection, so
     * the overall section must be built after all pair sections.
     */
    private int gamesWon    = 0;
    private int gamesLost   = 0;
    private int gamesTied   = 0;

    /**
     * This is the avatar listener that awaits a response from the server.
     */
    private class AvatarListener implements ProfilePictureLoader.ProfileLoadListener {

        @Override
        public void onSuccess(final String eMail) {

            // Once the activity is finishing, the views may already be torn down, so the update is
            // skipped.
            if(isFinishing()){
                return;
            }

            // mainHandler is null after onDestroy, so a callback that arrives after teardown does
            // nothing.
            if(mainHandler == null){
                return;
            }

            // The view changes are posted to the main looper rather than run in place.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {

                    DisplayMetrics metrics = MenuViewFactory.getDisplayMetrics(PairStatisticsActivity.this);
                    Bitmap picture = null;

                    // The picture is read from the shared bitmap cache under a key built from the
                    // email. If it is absent, the default "user" drawable is shown instead.
                    picture = BitmapCache.getInstance().getFromCache(AppUtils.getPictureCacheKey(eMail));

                    int width, height;
                    // This uses the same size rule as onCreate: 1.2 by default, 1.4 on extra-large
                    // screens and 1.3 on large ones, with extra-large checked first. For example,
                    // density 2.0 on a large screen gives (int)(60*2.0*1.3) = 156 pixels square.
                    double scaleFactor = 1.2;

                    if(AppUtils.isXLargeScreen((Context) PairStatisticsActivity.this)){
                        scaleFactor = 1.4;
                    }else if(AppUtils.isLargeScreen(getApplicationContext())){
                        scaleFactor = 1.3;
                    }

                    // An email that matches neither player returns without changing any view.
                    if(eMail.equals(userEmail)){

                        ViewGroup.LayoutParams layoutParams = player1Image.getLayoutParams();

                        height = (int)(60  * metrics.density * scaleFactor);
                        width = (int)(60  * metrics.density * scaleFactor);

                        layoutParams.height = height;
                        layoutParams.width = width;

                        player1Image.setLayoutParams(layoutParams);

                        ImageView imageView = player1Image;

                        if(picture != null){
                            imageView.setImageBitmap(picture);
                        }else{
                            imageView.setImageDrawable(DrawableCache.getInstance().getDrawable(PairStatisticsActivity.this, "user"));
                        }

                        player1Image.requestFocus();

                    }else if(eMail.equals(opponentEmail)){

                        ViewGroup.LayoutParams layoutParams = player2Image.getLayoutParams();

                        height = (int)(60  * metrics.density * scaleFactor);
                        width = (int)(60  * metrics.density * scaleFactor);

                        layoutParams.height = height;
                        layoutParams.width = width;

                        player2Image.setLayoutParams(layoutParams);

                        ImageView imageView = player2Image;

                        if(picture != null){
                            imageView.setImageBitmap(picture);
                        }else{
                            imageView.setImageDrawable(DrawableCache.getInstance().getDrawable(PairStatisticsActivity.this, "user"));
                        }
                        player2Image.requestFocus();

                    }else{
                        return;
                    }


                }
            });

        }

        /**
         * A failed load leaves whatever image onCreate already set.
         */
        @Override
        public void onFailure(String message) {

        }

    }

    /**
     * This is our avatar listener.
     */
    private AvatarListener avatarListener = new AvatarListener();

    /** This is our avatar loader. */
    private ProfilePictureLoader avatarLoader = null;

    /**
     * This will add the overall preview to the layout at the bottom.
     */
    private void addOverallSection(){

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.pairstatistics_overall_layout, null);

        PieChartView pieChart = (PieChartView) v.findViewById(R.id.pieChart);
        TextView playedTextView = (TextView) v.findViewById(R.id.games_played);
        TextView wonTextView = (TextView) v.findViewById(R.id.games_won);
        TextView lossTextView = (TextView) v.findViewById(R.id.games_lost);
        TextView tiedField = (TextView) v.findViewById(R.id.tie_games);
        TextView winRatioField = (TextView) v.findViewById(R.id.win_ratio);

        playedTextView.setText("" + gamesPlayed);
        wonTextView.setText("" + gamesWon);
        lossTextView.setText("" + gamesLost);
        tiedField.setText("" + gamesTied);

        // The ratio counts only won and lost games, so ties are left out. For example, 5 won and 3
        // lost gives 0.625.
        float percentage =
                ((float)gamesWon / ((float)gamesLost+(float)gamesWon));

        // The pie chart takes a 0 to 100 value, while the percent formatter takes the raw fraction
        // and scales it itself.
        pieChart.setPercentage(100*percentage);
        pieChart.requestFocus();

        NumberFormat percentageFormat = NumberFormat.getPercentInstance();
        // With two minimum fraction digits, 0.625 shows as 62.50% in an English locale.
        percentageFormat.setMinimumFractionDigits(2);

        winRatioField.setText(percentageFormat.format(percentage));

        overallList.addView(v);
        overallList.requestFocus();
    }


    /**
     * This will add a statistics section to the given list and add its values to the overall totals.
     */
    private void addPairSection(LinearLayout listView, OpponentUser opponent){

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.pairstatisticslayout, null);

        PieChartView pieChart = (PieChartView) v.findViewById(R.id.pieChart);
        TextView playedTextView = (TextView) v.findViewById(R.id.games_played);
        TextView wonTextView = (TextView) v.findViewById(R.id.games_won);
        TextView lossTextView = (TextView) v.findViewById(R.id.games_lost);
        TextView tiedField = (TextView) v.findViewById(R.id.tie_games);
        TextView winRatioField = (TextView) v.findViewById(R.id.win_ratio);

        // getScore counts as won, getWins as lost and getLosses as tied, and played is their sum.
        // For example, 4, 2 and 1 make played 7 and raise the totals by 7, 4, 2 and 1.
        gamesPlayed+=(opponent.getScore()+opponent.getWins()+opponent.getLosses());
        gamesWon+=opponent.getScore();
        gamesLost+=opponent.getWins();
        gamesTied+=opponent.getLosses();

        playedTextView.setText("" + (opponent.getScore()+opponent.getWins()+opponent.getLosses()));
        wonTextView.setText("" + opponent.getScore());
        lossTextView.setText("" + opponent.getWins());
        tiedField.setText("" + opponent.getLosses());

        // The guard gives 0 when there are no won or lost games. For example, 4 won and 2 lost
        // gives 4/6 ≈ 0.6667, so the pie gets 66.67 and the text reads 66.67%.
        float percentage = (opponent.getScore()+opponent.getWins() == 0) ? 0f : ((float)opponent.getScore()/(float)(opponent.getScore()+opponent.getWins()));

        pieChart.setPercentage(percentage*100);
        pieChart.requestFocus();

        NumberFormat percentageFormat = NumberFormat.getPercentInstance();
        percentageFormat.setMinimumFractionDigits(2);

        winRatioField.setText(percentageFormat.format(percentage));

        // Sections are appended in the order their lines appear in the reply.
        listView.addView(v);
        listView.requestFocus();
    }

    /**
     * This will pull the statistics for the pairs in hand.
     */
    private void loadStatistics(){

        // The request asks for statistics between the two emails. All the handling happens in
        // onFailure, which receives the reply text; onResponse does nothing.
        ServerRequests2.getOpponentStats(this, userEmail, opponentEmail, new ResponseListener() {

            @Override
            public void onResponse(ServerException error) {

            }

            @Override
            public void onFailure(final String response) {

                // Parsing and view building run on the main looper through callbackHandler.
                callbackHandler.post(new Runnable() {
                    @Override
                    public void run() {

                        // onDestroy sets overallList to null, so a reply that arrives late is
                        // dropped instead of touching released views.
                        if(overallList == null){
                            return;
                        }

                        // Each line is one candidate record. Lines for which the parser returns
                        // null add no section and are not counted.
                        String [] data = response.split("\n");
                        boolean foundReversi = false;
                        int count = 0;

                        for(String element:data){

                            OpponentUser opponentUser = OpponentUserFactory.parseOpponentUser(element);

                            if(opponentUser!=null){

                                addPairSection(reversiList, opponentUser);
                                count++;

                                foundReversi = true;
                            }
                        }

                        if(foundReversi == false){

                            reversiHeader.setVisibility(View.GONE);

                        }else{

                            reversiHeader.setVisibility(View.VISIBLE);
                        }

                        // There are three outcomes. Zero records hide the header and show a
                        // dialog. Two or more records show the overall section built from the
                        // totals. Exactly one record hides the overall section.
                        if(foundReversi == false){

                            //We need to prompt them that we cannot view stats;
                            AppUtils.showMessageDialog(PairStatisticsActivity.this,
                                    getString(R.string.sea_battle_world),
                                    "We could not located any game statistics between you and "+opponentName+". Have you played any games recently?\n\n"+
                                            "Statistics have been collected since 2014.");

                        }else if((foundReversi == true) && (count > 1) ){

                            overallHeader.setVisibility(View.VISIBLE);
                            overallList.setVisibility(View.VISIBLE);
                            headerExtra.setVisibility(View.VISIBLE);
                            addOverallSection();

                        }else{

                            overallHeader.setVisibility(View.GONE);
                            overallList.setVisibility(View.GONE);
                            headerExtra.setVisibility(View.GONE);
                        }

                    }
                });
            }
        });
    }


    /**
     *  This allows us to init the views used.
     */
    private void initViews(){

        // initViews must run before any view field is used. onCreate calls it before setting names
        // and images.
        this.setContentView(R.layout.pair_statistics);

        rootLayout = (RelativeLayout)findViewById(R.id.relativeLayout);

        headerExtra = (TextView)findViewById(R.id.headerextra);

        overallHeader = (TextView)findViewById(R.id.overallHeader);
        reversiHeader = (TextView)findViewById(R.id.reversiHeader);

        overallList = (LinearLayout)findViewById(R.id.overallList);
        reversiList = (LinearLayout)findViewById(R.id.reversiList);

        player1Name = (TextView)findViewById(R.id.player1);
        player1Image = (ImageView)findViewById(R.id.player1Image);

        player2Name = (TextView)findViewById(R.id.player2);
        player2Image = (ImageView)findViewById(R.id.player2Image);

        backButton = (BackButton)findViewById(R.id.backButton);
        // The back button is attached here and detached in onDestroy.
        backButton.attach(this);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();

        // Without extras the screen closes at once, and no views, handlers or requests are set up.
        if(extras == null){
            finish();
            return;
        }

        userEmail = extras.getString("USER_EMAIL");
        userNickname = extras.getString("USER_NICKNAME");
        opponentEmail = extras.getString("opponentEmail");
        opponentName = extras.getString("opponentName");

        initViews();

        player1Name.setText(userNickname);
        player2Name.setText(opponentName);

        callbackHandler = new Handler(Looper.getMainLooper());
        mainHandler = new Handler(Looper.getMainLooper());

        int height;
        int width;

        // The loader is given avatarListener, whose onSuccess updates the image that matches the
        // loaded email.
        avatarLoader = new ProfilePictureLoader(this, avatarListener);

        Bitmap picture = null;

        //We now need to find the images on both ends.
        picture = avatarLoader.getProfilePicture(userEmail);

        // A null picture falls back to the shared default "user" drawable. The opponent's image
        // below is handled the same way.
        if(picture != null){
            player1Image.setImageBitmap(picture);
        }else{
            player1Image.setImageDrawable(DrawableCache.getInstance().getDrawable(this, "user"));
        }

        picture = avatarLoader.getProfilePicture(opponentEmail);

        if(picture != null){
            player2Image.setImageBitmap(picture);
        }else{
            player2Image.setImageDrawable(DrawableCache.getInstance().getDrawable(this, "user"));
        }

        DisplayMetrics metrics = MenuViewFactory.getDisplayMetrics(this);
        double scaleFactor = 1.2;

        if(AppUtils.isXLargeScreen(this)){
            scaleFactor = 1.4;
        }else if(AppUtils.isLargeScreen(getApplicationContext())){
            scaleFactor = 1.3;
        }

        // One LayoutParams object is taken from player1Image, sized, and set on both images, so
        // both share one square size.
        ViewGroup.LayoutParams layoutParams = player1Image.getLayoutParams();

        height = (int)(60  * metrics.density * scaleFactor);
        width = (int)(60  * metrics.density * scaleFactor);

        layoutParams.height = height;
        layoutParams.width = width;

        player1Image.setLayoutParams(layoutParams);
        player2Image.setLayoutParams(layoutParams);

        // Statistics load last, once the list views, headers and callbackHandler that the reply
        // handling uses all exist.
        loadStatistics();
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        if(backButton != null){
            backButton.detach();
        }

        // Teardown clears the shared drawable cache and unbinds the drawables under the root
        // layout.
        DrawableCache.getInstance().clearCache();

        AppUtils.unbindDrawables(findViewById(R.id.relativeLayout));

        backButton = null;
        mainHandler = null;

        if(overallList != null){
            overallList.removeAllViews();
        }

        // Nulling overallList is the signal the pending statistics callback checks to return
        // early.
        overallList = null;

        if(reversiList != null){
            reversiList.removeAllViews();
        }
    }
}
