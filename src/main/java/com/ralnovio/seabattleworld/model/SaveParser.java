package com.ralnovio.seabattleworld.model;

import com.ralnovio.seabattleworld.AppConstants;
import com.ralnovio.seabattleworld.network.StringCodec;

import java.util.Locale;

public class SaveParser {
	
	private static final int FIELD_COUNT = 20;

	public static GameSession parse(String saved) {
		GameSession result = null;
		// Any failure yields null, including null input, a non-numeric number field or a first
		// field shorter than two characters.
		try {
			String[] saveData = saved.split("\\|", -1);
			// Exactly FIELD_COUNT fields are required, and any other count returns null.
			// The negative split limit keeps trailing empty strings, so a save whose last fields
			// are empty still has the full count.
			if (saveData.length == FIELD_COUNT) {
				GameSession session = new GameSession();
				if (AppConstants.debugEnabled) {
					System.out.println(saved);
				}
				int pos = 0;
				// the first field starts with two digits used to decode the text fields
				String playModes = saveData[pos];
				// A first field of "3412" gives category "34" and primary index 12, and the codec
				// then receives 3 and 4.
				String playCategory = playModes.substring(0, 2);
				int playIndex = Integer.parseInt(playModes.substring(2));
				
				session.setPrimaryIndex(playIndex);
				// Fields are read strictly in order through ++pos, index 0 to 19. Inserting or
				// moving one shifts every later field.
				session.setSecondaryIndex(Integer.parseInt(saveData[++pos]));
				session.setPrimaryKey(saveData[++pos]);
				session.setSecondaryKey(saveData[++pos].toLowerCase(Locale.ROOT));
				session.setPrimaryLabel(saveData[++pos]);
				int turn = Integer.parseInt(saveData[++pos]);
				session.setPrimaryValue(turn);
				session.setSecondaryLabel(saveData[++pos]);
				session.setPrimaryTitle(saveData[++pos].toLowerCase(Locale.ROOT));
				session.setSecondaryTitle(saveData[++pos]);
				int countA = Integer.parseInt(saveData[++pos]);
				session.setTurnCount(countA); 
				int countB = Integer.parseInt(saveData[++pos]);
				session.setRoundCount(countB);
				int countC = Integer.parseInt(saveData[++pos]);
				session.setCountValue(countC);
				session.setLabelText(saveData[++pos]);
				session.setAltText(saveData[++pos]);
				// Only the exact text "N" means false; an empty or lowercase value counts as true.
				session.setEnabled(!saveData[++pos].equals("N"));
				session.setActive(!saveData[++pos].equals("N"));
				new StringCodec();
				String unpacked = StringCodec.decodeString(saveData[++pos], Integer.parseInt(playCategory.substring(0,1)), Integer.parseInt(playCategory.substring(1)));
				session.setFirstText(unpacked);
				String unpackedOther = StringCodec.decodeString(saveData[++pos], Integer.parseInt(playCategory.substring(0,1)), Integer.parseInt(playCategory.substring(1)));
				session.setSecondText(unpackedOther);
				String atString = saveData[++pos];
				// An empty pending-mode field becomes -1.
				int at = Integer.valueOf(atString.equals("") ? "-1" : atString);
				session.setPendingMode(at); 
				session.setMessageText(saveData[++pos]);
				result = session;
			}
		}
		catch(Exception e) {
			if (AppConstants.debugEnabled) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
}
