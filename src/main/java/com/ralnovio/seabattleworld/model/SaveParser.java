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
				String padsAndGameId = saveData[pos];
				// A first field of "3412" gives pads "34" and game id 12, and the codec
				// then receives 3 and 4.
				String codecPads = padsAndGameId.substring(0, 2);
				int gameId = Integer.parseInt(padsAndGameId.substring(2));
				
				session.setGameId(gameId);
				// Fields are read strictly in order through ++pos, index 0 to 19. Inserting or
				// moving one shifts every later field.
				session.setPlayer1Id(Integer.parseInt(saveData[++pos]));
				session.setPlayer1Nickname(saveData[++pos]);
				session.setPlayer1Email(saveData[++pos].toLowerCase(Locale.ROOT));
				session.setPlayer1Title(saveData[++pos]);
				int player2Id = Integer.parseInt(saveData[++pos]);
				session.setPlayer2Id(player2Id);
				session.setPlayer2Nickname(saveData[++pos]);
				session.setPlayer2Email(saveData[++pos].toLowerCase(Locale.ROOT));
				session.setPlayer2Title(saveData[++pos]);
				int turn = Integer.parseInt(saveData[++pos]);
				session.setTurn(turn); 
				int winner = Integer.parseInt(saveData[++pos]);
				session.setWinner(winner);
				int status = Integer.parseInt(saveData[++pos]);
				session.setStatus(status);
				session.setLabelText(saveData[++pos]);
				session.setLastMoveTime(saveData[++pos]);
				// Only the exact text "N" means false; an empty or lowercase value counts as true.
				session.setPlayer1FleetPlaced(!saveData[++pos].equals("N"));
				session.setPlayer2FleetPlaced(!saveData[++pos].equals("N"));
				String unpacked = StringCodec.decodeString(saveData[++pos], Integer.parseInt(codecPads.substring(0,1)), Integer.parseInt(codecPads.substring(1)));
				session.setPlayer1TargetBoard(unpacked);
				String unpackedOther = StringCodec.decodeString(saveData[++pos], Integer.parseInt(codecPads.substring(0,1)), Integer.parseInt(codecPads.substring(1)));
				session.setPlayer2TargetBoard(unpackedOther);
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
