/*
 * Lets the player arrange a five-ship fleet on a 10 by 10 grid and send the layout to the server.
 * onCreate sizes one cell as a tenth of the screen width and calls loadGame, which checks the
 * stored credentials and the game id extra, inflates the views and starts fetching the game. It
 * then builds the ships and places them at random. Each ship view has its own ShipTouchListener: a
 * drag moves the ship and snaps it to cells, and a double tap rotates it. The listener and the
 * Done button share the placing and submitting flags, so a drag blocks a submit and a submit
 * freezes the board. Done writes every ship cell into boardTemplate as a type digit and sends it
 * with saveFleetPosition, which closes the screen on either callback.
 */
package com.ralnovio.seabattleworld.activity;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ralnovio.seabattleworld.AppConstants;
import com.ralnovio.seabattleworld.R;
import com.ralnovio.seabattleworld.model.GameSession;
import com.ralnovio.seabattleworld.model.Orientation;
import com.ralnovio.seabattleworld.model.SaveParser;
import com.ralnovio.seabattleworld.model.Ship;
import com.ralnovio.seabattleworld.model.ShipBoard;
import com.ralnovio.seabattleworld.model.ShipType;
import com.ralnovio.seabattleworld.network.ResponseListener;
import com.ralnovio.seabattleworld.network.ServerException;
import com.ralnovio.seabattleworld.network.ServerRequests;
import com.ralnovio.seabattleworld.utils.AppUtils;
import com.ralnovio.seabattleworld.utils.BitmapCache;
import com.ralnovio.seabattleworld.utils.DrawableCache;
import com.ralnovio.seabattleworld.utils.MenuViewFactory;
import com.ralnovio.seabattleworld.widget.BackButton;

import java.util.ArrayList;
import java.util.Locale;

import org.apache.commons.lang3.RandomUtils;

public class FleetActivity extends Activity {

	private ImageView boardBackground;
	private ImageView aircraftCarrierView, submarineView, battleshipView, destroyerView, patrolBoatView;
	private Button randomizeButton;
	private BackButton backButton;
	private RelativeLayout gameBoardLayout;
	private Ship aircraftCarrier, submarine, battleship, destroyer, patrolBoat;
	private Button doneButton;
	/**
	 * Side of one grid cell in pixels, set in onCreate as the screen width divided by 10. For
	 * example, a 1080 px wide screen gives 108, so the board is 1080 by 1080.
	 */
	private int cellSize;
	private float density;
	private static final String GAME_ID_EXTRA = "gameID";
	private DisplayMetrics displayMetrics;
	/**
	 * Bound to the main looper, so the network callback can set gameState and call finish on the
	 * UI thread.
	 */
	private Handler handler = null;
	private String email;
	/**
	 * Stays null until the fetched game is parsed. The Done handler finishes the activity if it is
	 * still null.
	 */
	private GameSession gameState;
	private int gameId;

	/**
	 * Holds one character per board cell, indexed by the cell numbers ShipBoard returns. Submit
	 * overwrites ship cells with digits, and because this is a field, the digits written by one
	 * submit stay in place for the next.
	 */
	private String boardTemplate = "0000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000";
	/**
	 * placing is true from a touch-down until the gesture settles, and Done ignores clicks while
	 * it is set. Once Done accepts a click, submitting makes every touch event return false.
	 */
	private boolean placing = false, submitting = false;
	/**
	 * Monitor that serializes every ShipTouchListener event handled in onTouch.
	 */
	private Object lock = new Object();

	/**
	 * Returns the cells held by every ship except the one whose type matches exclude, each at its
	 * current position. Drag and rotate use this list to test for collisions, so all five ship
	 * fields must be non-null.
	 */
	private ArrayList<Integer> collectOtherShipCells(Ship exclude) {
		ArrayList<Integer> otherCells = new ArrayList<Integer>();
		if (exclude.getType() != ShipType.AIRCRAFT_CARRIER)
			otherCells.addAll(ShipBoard.shipCellsAt(aircraftCarrier, aircraftCarrier.getPosition()));
		if (exclude.getType() != ShipType.BATTLESHIP)
			otherCells.addAll(ShipBoard.shipCellsAt(battleship, battleship.getPosition()));
		if (exclude.getType() != ShipType.DESTROYER)
			otherCells.addAll(ShipBoard.shipCellsAt(destroyer, destroyer.getPosition()));
		if (exclude.getType() != ShipType.SUBMARINE)
			otherCells.addAll(ShipBoard.shipCellsAt(submarine, submarine.getPosition()));
		if (exclude.getType() != ShipType.PATROL_BOAT)
			otherCells.addAll(ShipBoard.shipCellsAt(patrolBoat, patrolBoat.getPosition()));
		return otherCells;
	}

	/**
	 * Makes the background a square 10 cells wide at its current top, then places the fleet. If no
	 * free position is found, an error dialog is shown and the screen closes.
	 */
	private void setupBoard() {
		MenuViewFactory.setViewBounds(boardBackground, 0, boardBackground.getTop(), cellSize * 10, cellSize * 10);
		try {
			randomizeFleet();
		} catch (Exception ex) {
			AppUtils.showMessageDialog(this, "Error", ex.toString());
			finish();
		}
	}

	/**
	 * Draws a random start cell and orientation until ShipBoard accepts them against otherCells.
	 * The counter reaches 101 before the loop gives up, so it makes at most 101 tries. On success
	 * it stores the position and moves the view. Because the view is moved here, addShipView must
	 * already have run for this ship.
	 */
	private void randomlyPlace(Ship ship, ArrayList<Integer> otherCells) throws Exception {

		boolean canPlace = false;
		int attempts = 0;

		do {
			attempts++;
			final int pos = RandomUtils.nextInt(0, 99);
			// nextInt(0, 2) yields 0 or 1, so each orientation is equally likely. After a failed
			// search the ship keeps the last orientation it tried.
			ship.setOrientation(RandomUtils.nextInt(0, 2) % 2 == 0 ? Orientation.HORIZONTAL : Orientation.VERTICAL);
			canPlace = ShipBoard.canPlaceAt(ship, pos, otherCells);
			if (canPlace) {
				ship.setPosition(pos);
				positionShipView(ship);
				break;
			}

		} while (!canPlace && attempts <= 100);

		if (!canPlace)
			throw new Exception("No positions left!");

	}

	/**
	 * Replaces the ship's image view with a new one. It removes the old view from the board,
	 * builds a FIT_XY image from the drawable for the ship's type, and tags the view with the Ship
	 * so the touch listener can find its model. It then links the view back through setView and
	 * adds it to the board. The destroyer and the submarine use the same drawable.
	 */
	private void addShipView(Ship ship) {

		RelativeLayout.LayoutParams params = null;
		RelativeLayout parent = null;
		View view = null;

		switch (ship.getType()) {
		case AIRCRAFT_CARRIER:
		{
			gameBoardLayout.removeView(aircraftCarrierView);
			aircraftCarrierView = new ImageView(this.getApplicationContext());
			params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			aircraftCarrierView.setScaleType(ImageView.ScaleType.FIT_XY);
			aircraftCarrierView.setAdjustViewBounds(true);
			aircraftCarrierView.setLayoutParams(params);
			aircraftCarrierView.setTag(aircraftCarrier);
			aircraftCarrierView.setImageDrawable(DrawableCache.getInstance().getDrawable(this.getApplicationContext(), "ship_5"));
			aircraftCarrierView.setOnTouchListener(new ShipTouchListener());
			aircraftCarrier.setView(aircraftCarrierView);
			parent = gameBoardLayout;
			view = aircraftCarrier.getView();
		}
		break;

		case BATTLESHIP:
		{
			gameBoardLayout.removeView(battleshipView);
			battleshipView = new ImageView(this.getApplicationContext());
			params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			battleshipView.setScaleType(ImageView.ScaleType.FIT_XY);
			battleshipView.setAdjustViewBounds(true);
			battleshipView.setLayoutParams(params);
			battleshipView.setTag(battleship);
			battleshipView.setImageDrawable(DrawableCache.getInstance().getDrawable(this.getApplicationContext(), "ship_4"));
			battleshipView.setOnTouchListener(new ShipTouchListener());
			battleship.setView(battleshipView);
			parent = gameBoardLayout;
			view = battleship.getView();
		}
		break;

		case DESTROYER:
		{
			gameBoardLayout.removeView(destroyerView);
			destroyerView = new ImageView(this.getApplicationContext());
			params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			destroyerView.setScaleType(ImageView.ScaleType.FIT_XY);
			destroyerView.setAdjustViewBounds(true);
			destroyerView.setLayoutParams(params);
			destroyerView.setTag(destroyer);
			destroyerView.setImageDrawable(DrawableCache.getInstance().getDrawable(this.getApplicationContext(), "ship_3"));
			destroyerView.setOnTouchListener(new ShipTouchListener());
			destroyer.setView(destroyerView);
			parent = gameBoardLayout;
			view = destroyer.getView();
		}
		break;

		case PATROL_BOAT:
		{
			gameBoardLayout.removeView(patrolBoatView);
			patrolBoatView = new ImageView(this.getApplicationContext());
			params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			patrolBoatView.setScaleType(ImageView.ScaleType.FIT_XY);
			patrolBoatView.setAdjustViewBounds(true);
			patrolBoatView.setLayoutParams(params);
			patrolBoatView.setTag(patrolBoat);
			patrolBoatView.setImageDrawable(DrawableCache.getInstance().getDrawable(this.getApplicationContext(), "ship_2"));
			patrolBoatView.setOnTouchListener(new ShipTouchListener());
			patrolBoat.setView(patrolBoatView);
			parent = gameBoardLayout;
			view = patrolBoat.getView();
		}
		break;

		case SUBMARINE:
		{
			gameBoardLayout.removeView(submarineView);
			submarineView = new ImageView(this.getApplicationContext());
			params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			submarineView.setScaleType(ImageView.ScaleType.FIT_XY);
			submarineView.setAdjustViewBounds(true);
			submarineView.setLayoutParams(params);
			submarineView.setTag(submarine);
			submarineView.setImageDrawable(DrawableCache.getInstance().getDrawable(this.getApplicationContext(), "ship_3"));
			submarineView.setOnTouchListener(new ShipTouchListener());
			submarine.setView(submarineView);
			parent = gameBoardLayout;
			view = submarine.getView();
		}
		break;

		default:
			return;

		}

		// Every case except default sets parent and view, and default returns early, so neither is
		// null here.
		parent.addView(view, params);
	}

	/**
	 * True only when both the stored email and the stored password are non-empty. Otherwise it
	 * also finishes the activity, so callers only need to return.
	 */
	private boolean hasCredentials() {

		boolean hasCreds = !PreferenceManager.getDefaultSharedPreferences(FleetActivity.this.getApplicationContext()).getString("email", "").equals("")
				&& !PreferenceManager.getDefaultSharedPreferences(FleetActivity.this.getApplicationContext()).getString("password", "").equals("");

		if (!hasCreds)
			finish();

		return hasCreds;

	}

	/**
	 * Each missing input (credentials, extras, a gameID of -1, an empty email) finishes the
	 * activity before initViews. The views then stay null, which is why onCreate checks
	 * isFinishing before setupBoard.
	 */
	private void loadGame() {
		if (isFinishing())
			return;

		if (!hasCredentials())
			return;

		Bundle gameIdBundle = this.getIntent().getExtras();
		if (gameIdBundle == null) {
			finish();
			return;
		} else {
			this.gameId = gameIdBundle.getInt(GAME_ID_EXTRA, -1);
			if (gameId == -1) {
				finish();
				return;
			}
		}

		// The lowercased email is used for both requests and for getPlayerNumber on submit.
		email = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()).getString("email", "").toLowerCase(Locale.ROOT);
		if (email.equals("")) {
			finish();
			return;
		}

		initViews();

		// The game arrives asynchronously, and the shown code parses it only in onFailure, whose
		// data is posted to the main thread; onResponse does nothing. Until that runs, gameState
		// is null.
		ServerRequests.fetchGame(this, email, String.valueOf(gameId), true, new ResponseListener() {

			@Override
			public void onResponse(ServerException ex) {
			}

			@Override
			public void onFailure(final String data) {

				handler.post(new Runnable() {
					@Override
					public void run() {
						if (isFinishing())
							return;
						gameState = SaveParser.parse(data);
						if (gameState == null) {
							//game status is invalid after parsing
							finish();
						}

					}
				});
			}
		});

	}

	/**
	 * Turns the ship's cell into a row and column, and its length and orientation into a pixel
	 * size. For example, with cellSize 108, a vertical battleship at row 2, column 3 gets left
	 * 324, top 216, width 108 and height 432.
	 */
	private void positionShipView(final Ship ship) {
		int pos = ship.getPosition();
		int row = ShipBoard.row(pos);
		int column = ShipBoard.column(pos);

		int width = cellSize;
		int height = cellSize;
		switch (ship.getOrientation()) {
		case HORIZONTAL:
			switch (ship.getType()) {
			case AIRCRAFT_CARRIER:
				width = cellSize * 5;
				break;

			case BATTLESHIP:
				width = cellSize * 4;
				break;

			case DESTROYER:
			case SUBMARINE:
				width = cellSize * 3;
				break;

			case PATROL_BOAT:
				width = cellSize * 2;
				break;

			default:
				break;
			}
			break;
		case VERTICAL:
			switch (ship.getType()) {
			case AIRCRAFT_CARRIER:
				height = cellSize * 5;
				break;

			case BATTLESHIP:
				height = cellSize * 4;
				break;

			case DESTROYER:
			case SUBMARINE:
				height = cellSize * 3;
				break;

			case PATROL_BOAT:
				height = cellSize * 2;
				break;

			default:
				break;
			}
			break;
		}

		final View view = ship.getView();
		// Measures and lays out the new view at its natural size and builds its drawing cache
		// before it is moved. The cache is switched off again at the end.
		view.setDrawingCacheEnabled(true);
		view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		view.buildDrawingCache(true);
		view.setVisibility(View.VISIBLE);

		MenuViewFactory.setViewBounds(view, column * cellSize, row * cellSize, width, height);

		// Vertical ships are turned by 270 degrees and horizontal ones are set to 0.
		switch (ship.getOrientation()) {
		case HORIZONTAL:
			AppUtils.rotateView(view, 0);
			break;
		case VERTICAL:
			AppUtils.rotateView(view, 270);
			break;
		}

		view.setDrawingCacheEnabled(false);

	}

	/**
	 * Inflates the layout and wires the back, Done and randomize buttons. Done starts disabled,
	 * and randomizeFleet enables it once all five ships are placed.
	 */
	private void initViews() {
		this.setContentView(R.layout.fleetactivity);

		DisplayMetrics displayMetrics = MenuViewFactory.getDisplayMetrics(this);

		backButton = (BackButton) findViewById(R.id.backButton);
		backButton.attach(this);
		doneButton = (Button) findViewById(R.id.doneButton);

		boardBackground = (ImageView) findViewById(R.id.gameBoardBg);
		boardBackground.setImageDrawable(DrawableCache.getInstance().getDrawable(this.getApplicationContext(), "water"));
		randomizeButton = (Button) findViewById(R.id.randomizeButton);
		MenuViewFactory.setRelativeTextViewWidth(randomizeButton, (int) (displayMetrics.widthPixels * 0.9));
		gameBoardLayout = (RelativeLayout) findViewById(R.id.myFleetGameBoard);

		doneButton.setEnabled(false);
		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The guards run in this order: a closing screen, a game not yet loaded (which
				// finishes), a submit already under way, and a drag in progress. Only then are the
				// buttons and all five ship views disabled and submitting set, so no later touch
				// can move a ship.
				synchronized (this) {
					if (isFinishing())
						return;

					if (gameState == null) {
						finish();
						return;
					}

					if (submitting) // ignore double clicks
						return;

					if (placing) { // a ship is still being dragged
						return;
					}

					doneButton.setEnabled(false);
					randomizeButton.setEnabled(false);
					aircraftCarrierView.setEnabled(false);
					battleshipView.setEnabled(false);
					submarineView.setEnabled(false);
					destroyerView.setEnabled(false);
					patrolBoatView.setEnabled(false);

					submitting = true;
					try {
						// AircraftCarrier 5 , Battleship 4 , Submarine 3 ,
						// Destroyer 2 , Patrol 1

						for (Integer pos : ShipBoard.shipCells(aircraftCarrier))
							boardTemplate = ShipBoard.withCharAt(boardTemplate, pos, Character.valueOf('5'));
						// Each ship writes its own digit into its cells. Placement keeps ships
						// from overlapping, so no digit overwrites another.
						for (Integer pos : ShipBoard.shipCells(battleship))
							boardTemplate = ShipBoard.withCharAt(boardTemplate, pos, Character.valueOf('4'));
						for (Integer pos : ShipBoard.shipCells(submarine))
							boardTemplate = ShipBoard.withCharAt(boardTemplate, pos, Character.valueOf('3'));
						for (Integer pos : ShipBoard.shipCells(destroyer))
							boardTemplate = ShipBoard.withCharAt(boardTemplate, pos, Character.valueOf('2'));
						for (Integer pos : ShipBoard.shipCells(patrolBoat))
							boardTemplate = ShipBoard.withCharAt(boardTemplate, pos, Character.valueOf('1'));

						if (AppConstants.debugEnabled)
							System.out.println("gameBoardTemplate : " + boardTemplate);

						// Sends the credentials, the game id, the player number that gameState
						// gives for the lowercased email, both players' nicknames and ids, and the
						// encoded board. Either callback closes the screen.
						ServerRequests.saveFleetPosition(FleetActivity.this, email,
								PreferenceManager.getDefaultSharedPreferences(FleetActivity.this).getString("password", ""),
								gameId,
								gameState.getPlayerNumber(email),
								gameState.getPlayer1Nickname(),
								gameState.getPlayer1Id(),
								gameState.getPlayer2Nickname(),
								gameState.getPlayer2Id(),
								boardTemplate,
								new ResponseListener() {

									@Override
									public void onResponse(ServerException ex) {
										finish();
									}

									@Override
									public void onFailure(String data) {
										finish();
									}
								});

					} catch (Exception ex) {
						// After an exception the controls stay disabled and submitting stays true,
						// so the screen accepts no further submit; details are shown only in debug
						// builds.
						if (AppConstants.debugEnabled) {
							ex.printStackTrace();
							AppUtils.showMessageDialog(FleetActivity.this, "Error", ex.toString());
						}
					}
				}
			}

		});

		// Re-places the whole fleet. If no layout is found, the screen closes.
		randomizeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					if (isFinishing())
						return;
					randomizeFleet();
				} catch (Exception ex) {
					if (AppConstants.debugEnabled) {
						AppUtils.showMessageDialog(FleetActivity.this, "Error", ex.toString());
						ex.printStackTrace();
					}
					finish();
				}
			}
		});

	}

	/**
	 * Clears the board, then adds and places the carrier, submarine, battleship, destroyer and
	 * patrol boat in that order. Each ship must avoid the cells of the ships placed before it, so
	 * the largest ship picks first. If randomlyPlace throws, the method stops and Done stays
	 * disabled.
	 */
	private void randomizeFleet() throws Exception {
		gameBoardLayout.removeAllViews();
		ArrayList<Integer> otherCells = new ArrayList<Integer>();
		addShipView(aircraftCarrier);
		randomlyPlace(aircraftCarrier, otherCells);
		otherCells.addAll(ShipBoard.shipCellsAt(aircraftCarrier, aircraftCarrier.getPosition()));
		addShipView(submarine);
		randomlyPlace(submarine, otherCells);
		otherCells.addAll(ShipBoard.shipCellsAt(submarine, submarine.getPosition()));
		addShipView(battleship);
		randomlyPlace(battleship, otherCells);
		otherCells.addAll(ShipBoard.shipCellsAt(battleship, battleship.getPosition()));
		addShipView(destroyer);
		randomlyPlace(destroyer, otherCells);
		otherCells.addAll(ShipBoard.shipCellsAt(destroyer, destroyer.getPosition()));
		addShipView(patrolBoat);
		randomlyPlace(patrolBoat, otherCells);
		otherCells.clear();
		doneButton.setEnabled(true);
	}

	/**
	 * Computes the cell size before loadGame so later layout can use it. The Ship models are built
	 * after loadGame but before setupBoard, which is the first code here that needs them.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		handler = new Handler(Looper.getMainLooper());
		displayMetrics = MenuViewFactory.getDisplayMetrics(this);
		density = this.displayMetrics.density;
		cellSize = this.displayMetrics.widthPixels / 10;

		loadGame();

		aircraftCarrier = new Ship();
		aircraftCarrier.setType(ShipType.AIRCRAFT_CARRIER);
		aircraftCarrier.setLength(5);

		submarine = new Ship();
		submarine.setType(ShipType.SUBMARINE);
		submarine.setLength(3);

		battleship = new Ship();
		battleship.setType(ShipType.BATTLESHIP);
		battleship.setLength(4);

		destroyer = new Ship();
		destroyer.setType(ShipType.DESTROYER);
		destroyer.setLength(3);

		patrolBoat = new Ship();
		patrolBoat.setType(ShipType.PATROL_BOAT);
		patrolBoat.setLength(2);

		// the views are not set up when loadGame() already closed the activity
		if (!isFinishing())
			setupBoard();
	}

	/**
	 * Detaches the back button, empties the shared bitmap and drawable caches, and drops the view
	 * and ship references.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (AppConstants.debugEnabled)
			System.out.println("onDestroy");
		if (backButton != null)
			backButton.detach();
		BitmapCache.getInstance().clearCache();
		DrawableCache.getInstance().clearCache();
		aircraftCarrierView = null;
		backButton = null;

		battleshipView = null;
		destroyerView = null;
		doneButton = null;
		boardBackground = null;

		patrolBoatView = null;
		randomizeButton = null;
		submarineView = null;

		destroyerView = null;
		submarine = null;
		aircraftCarrier = null;
		battleship = null;
		patrolBoat = null;
		destroyer = null;
	}

	/**
	 * A new instance is attached to each ship view, so tap-count and drag state are kept per view.
	 * A rotation replaces the view and with it this state.
	 */
	private final class ShipTouchListener implements View.OnTouchListener {

		/**
		 * Moves that come sooner than this after a press do not drag. The same value is the length
		 * of the snap animation.
		 */
		private static final long DRAG_DELAY_MS = 200;
		private float touchOffsetX = 0, touchOffsetY = 0;
		private int originalCell, currentCell, snappedLeft, snappedTop;
		private final RectF bounds = new RectF();
		private int shipWidthPx, shipHeightPx, downLeft = 0, downTop = 0;
		private boolean moved = false;

		private static final long DOUBLE_TAP_MS = 500L;
		private long lastTapTime = 0L;
		private int tapCount = 0;
		private long pressTime = 0L;

		/**
		 * The board area in the board layout's coordinates: a square of 10 cells starting at 0,0.
		 */
		public ShipTouchListener() {

			bounds.left = 0;
			bounds.top = 0;
			bounds.right = cellSize * 10;
			bounds.bottom = cellSize * 10;

		}

		/**
		 * Every event first disables Done, and each branch turns it back on when its gesture
		 * settles. originalCell is taken from the ship on each event, so on release it still holds
		 * the position before the drop. Pixel size follows orientation: for example, a horizontal
		 * destroyer with cellSize 108 is 324 by 108.
		 */
		@Override
		public boolean onTouch(final View view, MotionEvent event) {

			synchronized (lock) {

				doneButton.setEnabled(false);

				if (submitting)
					return false;

				final Ship ship = (Ship) view.getTag();
				currentCell = ship.getPosition();
				originalCell = currentCell;

				if (ship.getOrientation() == Orientation.HORIZONTAL) {
					shipWidthPx = ship.getLength() * cellSize;
					shipHeightPx = cellSize;
				} else {
					shipWidthPx = cellSize;
					shipHeightPx = ship.getLength() * cellSize;
				}

				switch (event.getAction()) {

				case MotionEvent.ACTION_DOWN:
				{
					if (submitting)
						return false;

					// Stores the press time, the view's start corner and the finger's offset from
					// that corner in raw screen coordinates. Drag and drop subtract this offset so
					// the ship does not jump to the finger.
					pressTime = System.currentTimeMillis();
					placing = true;

					downLeft = view.getLeft();
					downTop = view.getTop();

					touchOffsetX = event.getRawX() - view.getLeft();
					touchOffsetY = event.getRawY() - view.getTop();

					// A first press starts the double-tap timer. A later press within 500 ms
					// counts as the second tap; a later one restarts the timer and counts as the
					// first tap.
					if (lastTapTime == 0L) {
						lastTapTime = System.currentTimeMillis();
						tapCount++;
					} else {
						// A press more than 500 ms after the first counted tap restarts the count
						// at 1 and returns early. A press within 500 ms raises the count without
						// moving lastTapTime, so the window is measured from the first tap.
						if (System.currentTimeMillis() - lastTapTime > DOUBLE_TAP_MS) {
							tapCount = 1;
							lastTapTime = System.currentTimeMillis();
							return true;
						}
						tapCount++;
					}
				}
				break;

				case MotionEvent.ACTION_MOVE: {

					if (submitting)
						return false;

					if (placing) {

						// Moves in the first 200 ms after the press are not consumed and leave the
						// ship in place.
						if (System.currentTimeMillis() - pressTime < DRAG_DELAY_MS) {
							doneButton.setEnabled(true);
							return false;
						}

						// The target corner is the finger position minus the stored offset, moved
						// back 10 px.
						int left = (int) (event.getRawX() - touchOffsetX) - 10;
						int top = (int) (event.getRawY() - touchOffsetY) - 10;

						Rect hit = new Rect(view.getLeft() - 10, view.getTop() - 10, view.getRight() - 20, view.getBottom() - 20);

						view.setAlpha(.6f);

						// event.getX and getY are relative to the view, while hit uses the
						// parent's coordinates. If the local point falls inside hit, the view
						// follows the finger without clamping; otherwise the corner is clamped
						// into the board. Both paths clear the tap counters, so a drag cancels a
						// pending double tap.
						if (hit.contains((int) event.getX(), (int) event.getY())) {
							lastTapTime = 0L;
							tapCount = 0;
							MenuViewFactory.setViewBounds(view, left, top, view.getWidth(), view.getHeight());
						}

						else {
							// keep the ship inside the board
							if (left + shipWidthPx > bounds.right)
								left = (int) (bounds.right - shipWidthPx);
							else if (left < bounds.left)
								left = (int) bounds.left;
							if (top + shipHeightPx > bounds.bottom)
								top = (int) (bounds.bottom - shipHeightPx);
							else if (top < bounds.top)
								top = (int) bounds.top;
							MenuViewFactory.setLayoutBounds(view, left, top, view.getWidth(), view.getHeight());
							lastTapTime = 0L;
							tapCount = 0;
						}

					}
				}
				break;

				case MotionEvent.ACTION_CANCEL: {

					if (submitting)
						return false;

					// A cancelled gesture ends the placement without snapping and resets the tap
					// state.
					placing = false;
					tapCount = 0;
					lastTapTime = 0L;
					doneButton.setEnabled(true);
					view.setAlpha(1f);
				}
				break;

				case MotionEvent.ACTION_UP: {

					if (submitting)
						return false;

					view.setAlpha(1f);

					if (placing) {

						// d is the time since the first counted tap, not since this press.
						long d = System.currentTimeMillis() - lastTapTime;

						// a double tap rotates the ship
						if (tapCount >= 2) {
							// A second tap released within 500 ms of the first returns the view to
							// where this press began. If ShipBoard allows it, the ship is rotated,
							// then gets a new view and position.
							if (d <= DOUBLE_TAP_MS) {

								tapCount = 0;
								lastTapTime = 0L;

								MenuViewFactory.setViewBounds(view, downLeft, downTop, view.getWidth(), view.getHeight());

								if (ShipBoard.canRotate(ship, collectOtherShipCells(ship))) {
									ShipBoard.rotate(ship);
									addShipView(ship); // re-initialize imageview
									positionShipView(ship);
								}
								placing = false;
								doneButton.setEnabled(true);
								return true;
							}

							tapCount = 0;
						} else if (d <= DOUBLE_TAP_MS) {
							// a single tap moves nothing, so Done must not wait for a drag to end
							placing = false;
							doneButton.setEnabled(true);
							return true;
						}

						tapCount = 0;
						lastTapTime = 0L;

						// ok snap to register

						float nLeft = event.getRawX() - touchOffsetX;
						// The drop corner is clamped into the board. For example, with cellSize
						// 108, a horizontal carrier 540 px wide dropped at left 600 is pulled back
						// to 540.
						float nTop = event.getRawY() - touchOffsetY;

						if (nLeft + shipWidthPx > bounds.right)
							nLeft = bounds.right - shipWidthPx;
						else if (nLeft < bounds.left)
							nLeft = (int) bounds.left;

						if (nTop + shipHeightPx > bounds.bottom)
							nTop = bounds.bottom - shipHeightPx;
						else if (nTop < bounds.top)
							nTop = (int) bounds.top;

						// Finds the column whose span holds nLeft and rounds up once past its
						// half. For example, with cellSize 108, nLeft 170 lies in 108 to 216 and
						// is above 162, so it snaps to 216; 150 snaps to 108. The row loop below
						// works the same way.
						snappedLeft = 0;
						for (int i = 1; i <= 10; i++) {
							if (nLeft >= snappedLeft && nLeft < cellSize * i) {
								if (nLeft > cellSize * i - (cellSize / 2))
									snappedLeft = cellSize + snappedLeft;
								break;
							}
							snappedLeft += cellSize;
						}

						snappedTop = 0;
						for (int i = 1; i <= 10; i++) {
							if (nTop >= snappedTop && nTop < cellSize * i) {
								if (nTop > cellSize * i - (cellSize / 2))
									snappedTop = cellSize + snappedTop;
								break;
							}
							snappedTop += cellSize;
						}

						// Converts the snapped pixels to a cell index with ShipBoard: the row from
						// the top, the column from the left.
						currentCell = ShipBoard.checkedIndex(
								ShipBoard.quotient(snappedTop, cellSize), // rows
								ShipBoard.divide(snappedLeft, cellSize));

						final ArrayList<Integer> otherCells = collectOtherShipCells(ship);
						boolean canMoveHere = ShipBoard.canPlaceAt(ship, currentCell, otherCells);

						float translateX, translateY;

						// On a legal cell the position is stored at once and the view animates to
						// the snapped corner. Otherwise it animates back to the press corner, and
						// the snapped values become that corner. In each conditional both branches
						// give the same signed offset, target minus current.
						if (canMoveHere) {
							moved = true;
							ship.setPosition(currentCell);
							translateX = snappedLeft >= view.getLeft() ? snappedLeft - view.getLeft() : (view.getLeft() - snappedLeft) * -1;
							translateY = snappedTop >= view.getTop() ? snappedTop - view.getTop() : (view.getTop() - snappedTop) * -1;
						} else {
							translateX = downLeft >= view.getLeft() ? downLeft - view.getLeft() : (view.getLeft() - downLeft) * -1;
							translateY = downTop >= view.getTop() ? downTop - view.getTop() : (view.getTop() - downTop) * -1;
							snappedLeft = downLeft;
							snappedTop = downTop;
						}

						TranslateAnimation animation = new TranslateAnimation(0, translateX, 0, translateY);
						animation.setDuration(DRAG_DELAY_MS);
						// Without fillAfter the view returns to its layout position when the
						// animation ends, so onAnimationEnd sets the final bounds itself.
						animation.setFillAfter(false);
						animation.setInterpolator(new AccelerateInterpolator(1));
						animation.setAnimationListener(new Animation.AnimationListener() {

							@Override
							public void onAnimationStart(Animation a) {
							}

							@Override
							public void onAnimationRepeat(Animation a) {
							}

							@Override
							public void onAnimationEnd(Animation a) {

								if (isFinishing())
									return;

								synchronized (this) {

									ArrayList<Integer> otherCells = collectOtherShipCells(ship);
									if (!ShipBoard.canPlaceAt(ship, currentCell, otherCells)) {
										ship.setPosition(originalCell);
										MenuViewFactory.setViewBounds(view, downLeft, downTop, view.getWidth(), view.getHeight());
									} else
										MenuViewFactory.setViewBounds(view, snappedLeft, snappedTop, view.getWidth(), view.getHeight());

									TranslateAnimation anim = new TranslateAnimation(
											0, 0,
											0, 0);
									view.startAnimation(anim);
									placing = false;
									moved = false;
									doneButton.setEnabled(true);
								}
							}
						});

						view.startAnimation(animation);

					}

				}
				break;
				default:
					break;

				}

				// Consuming the event keeps the move and release events of this gesture coming to
				// this listener.
				return true;
			}

		}

	}

}
