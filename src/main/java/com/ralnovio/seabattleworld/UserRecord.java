/*
 * Holds one user's statistics, parsed in the constructor from a ten-field pipe-separated record.
 * The constructor fills every field except wonGames and totalScore, which change only through
 * their public setters. Token and rank have private setters, so only the constructor writes them.
 * A record with any other field count leaves every field at zero or null. The nine KEY constants
 * are plain string names, and this class never reads them itself.
 */
package com.ralnovio.seabattleworld;

public class UserRecord {
    public static final String HIGHEST_SCORE_KEY = "USER_HIGHEST_SCORE";
    public static final String TOTAL_SCORE_KEY = "USER_TOTAL_SCORE";
    public static final String PLAYED_GAMES_KEY = "USER_PLAYED_GAMES";
    public static final String WON_GAMES_KEY = "USER_WON_GAMES";
    public static final String LOST_GAMES_KEY = "USER_LOST_GAMES";
    public static final String TIE_GAMES_KEY = "USER_TIE_GAMES";
    public static final String CURR_TITLE_KEY = "USER_CURR_TITLE";
    public static final String CURR_LEVEL_KEY = "USER_CURR_LEVEL";
    public static final String TOTAL_POINTS_KEY = "USER_TOTAL_POINTS";


    private int tieGames;
    private int playedGames;
    private int lostGames;
    private int wonGames;
    private int highestScore;
    private String nickname;
    private String token;
    private int totalPoints;
    private int totalScore;
    private int currTitle;
    private int currLevel;
    private int rank;

    /**
     * Field order is title, level, highest score, lost, played, tie, total points, nickname, rank,
     * token. Each numeric part goes through Integer.parseInt, which throws NumberFormatException
     * on non-digit text, so a malformed number aborts construction.
     */
    public UserRecord(String record) {
        System.out.println(record);
        // split drops trailing empty strings, so a record whose token field is empty, such as one
        // ending in "|", yields nine parts and sets nothing.
        String[] record_parts = record.split("\\|");
        // Exactly ten parts are required; an extra field, or a nickname that contains "|", changes
        // the count and leaves the record empty.
        if (record_parts.length == 10) {
            setCurrTitle(Integer.parseInt(record_parts[0]));
            setCurrLevel(Integer.parseInt(record_parts[1]));
            setHighestScore(Integer.parseInt(record_parts[2]));
            setLostGames(Integer.parseInt(record_parts[3]));
            setPlayedGames(Integer.parseInt(record_parts[4]));
            setTieGames(Integer.parseInt(record_parts[5]));
            setTotalPoints(Integer.parseInt(record_parts[6]));
            setNickname(record_parts[7]);
            setRank(Integer.parseInt(record_parts[8]));
            setToken(record_parts[9]);
        }
    }

    private void setToken(String token) {
        this.token = token;
    }

    private void setRank(int rank) {
        this.rank = rank;
    }

    public String getToken() {
        return token;
    }

    public void setWonGames(int wonGames) {
        this.wonGames = wonGames;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public int getWonGames() {
        return wonGames;
    }

    public void setTotalPoints(int totalPoints) {
        this.totalPoints = totalPoints;
    }

    public int getTotalPoints() {
        return totalPoints;
    }


    public void setHighestScore(int highestScore) {
        this.highestScore = highestScore;
    }

    public int getHighestScore() {
        return highestScore;
    }

    public void setPlayedGames(int playedGames) {
        this.playedGames = playedGames;
    }

    public int getRank() {
        return rank;
    }

    public void setLostGames(int lostGames) {
        this.lostGames = lostGames;
    }

    public int getPlayedGames() {
        return playedGames;
    }

    public void setTieGames(int tieGames) {
        this.tieGames = tieGames;
    }

    public int getLostGames() {
        return lostGames;
    }

    public void setTotalScore(int totalScore) {
        this.totalScore = totalScore;
    }

    public String getNickname() {
        return nickname;
    }

    public void setCurrTitle(int currTitle) {
        this.currTitle = currTitle;
    }

    public int getTieGames() {
        return tieGames;
    }

    public void setCurrLevel(int currLevel) {
        this.currLevel = currLevel;
    }

    public int getTotalScore() {
        return totalScore;
    }

    public int getCurrTitle() {
        return currTitle;
    }

    public int getCurrLevel() {
        return currLevel;
    }
}
