/*
 * Splits one pipe-separated line into an AchievementRecord, filling id, name, description, date,
 * image name, text and score in that order; any other field count returns null.
 */
package com.ralnovio.seabattleworld;

public class AchievementParser {

	public static AchievementRecord parseAchievement(String line)
	{
		AchievementRecord r = null;
		
		// split drops trailing empty strings, so a line whose last fields are empty has fewer than
		// seven parts and yields null.
		String[] parameters = line.split("\\|");
		
		if (AppConstants.debugEnabled)
		{
			System.out.println("tokens.length: " + parameters.length);
		}

		if (parameters.length == 7)
		{
			r = new AchievementRecord();
			r.setId(Integer.parseInt(parameters[0]));
			r.setName(parameters[1]);
			r.setDescription(parameters[2]);
			r.setDate(parameters[3]);
			r.setImageName(parameters[4]);
			r.setText(parameters[5]);
			r.setScore(Integer.parseInt(parameters[6]));
		}
		
		return r;
	}
}
