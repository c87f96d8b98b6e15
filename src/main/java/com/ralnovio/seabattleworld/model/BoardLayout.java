/*
 * Computes where each view of a board screen goes and what size it is. Each position comes from
 * the screen width, the height and a display scale. The constructor derives a cell size of one
 * tenth of the width and builds two inner helpers that share the outer scale and enlarged flag.
 * LabelLayout places header icons and texts in unscaled units, and GridLayout places ships,
 * markers and grid icons below that header. The grid's top offset is the label area height taken
 * from LabelLayout, so labels must be built before the grid. The public place methods on the outer
 * class only forward each view to one of the two helpers.
 */
package com.ralnovio.seabattleworld.model;

import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnovio.seabattleworld.utils.AppUtils;
import com.ralnovio.seabattleworld.utils.MenuViewFactory;

import java.util.ArrayList;

/**
 * Layout manager for the board screen's views.
 */
public class BoardLayout {
	
	/**
	 * Integer division drops any remainder, so the grid can be slightly narrower than the screen.
	 * A width of 1080 gives 108, and a width of 1085 also gives 108, for a 1080-pixel grid.
	 */
	private int cellUnit = 0;
	/**
	 * Pixels per layout unit. The helpers pass it to MenuViewFactory.setScaledLayoutBounds and
	 * divide pixel widths by it to get back to units.
	 */
	private final float scale;
	/**
	 * Both inner constructors read this flag, so it must be assigned before labels is created.
	 */
	private boolean enlarged = false;
	private final LabelLayout labels;
	private final GridLayout grid;
	
	public BoardLayout(int width, int height, float scale, boolean enlarged) {
		this.scale = scale;
		cellUnit = width / 10;
		this.enlarged = enlarged;
		// Both helpers get cellUnit * 10 rather than the raw width, so any remainder pixels on the
		// right are not used.
		this.labels = new LabelLayout(cellUnit * 10, height, cellUnit);
		// The grid's top offset is the label area height in unscaled units, and GridLayout
		// multiplies it by scale to get its pixel top.
		this.grid = new GridLayout(cellUnit * 10, height, cellUnit, labels.getLabelArea());
	}
	
	public int getCellUnit() {
		return cellUnit;
	}
	
	public void placeTop(ImageView icon) {
		labels.placeTop(icon);
	}

	public void placeTop(TextView text) {
		labels.placeTop(text);
	}

	public void placeShip(Ship ship) {
		grid.placeShip(ship);
	}

	public void placeMarkers(ArrayList<ImageView> markers) {
		grid.placeMarkers(markers);
	}

	public void placeTopRow(ImageView[] icons, boolean third) {
		labels.placeTopRow(icons, third);
	}

	/**
	 * The pixel y of the grid's bottom edge, computed as the scaled label area plus ten cells.
	 */
	public double getGridHeight() {
		return grid.getBoardHeight();
	}
	
	public void placeBottom(ImageView icon) {
		grid.placeGridIcon(icon);
	}

	public void placeBottom(TextView text) {
		labels.placeBottom(text);
	}

	/**
	 * This value is in unscaled units, unlike getGridHeight, which returns pixels.
	 */
	public double getLabelHeight() {
		return labels.getLabelArea();
	}
	
	public void placeRight(ImageView icon) {
		labels.placeRight(icon);
	}
	
	public void placeRight(TextView text) {
		labels.placeTopLeft(text);
	}

	public void placeLeft(ImageView icon) {
		grid.placeBottomIcon(icon);
	}
	
	public void placeLeft(TextView text) {
		labels.placeSide(text);
	}
	
	public void placeCorner(ImageView icon) {
		grid.placeCenterIcon(icon);
	}
	
	public void placeCorner(TextView text) {
		labels.placeCorner(text);
	}
	
	public void placeDiagonal(ImageView icon) {
		grid.placeEdge(icon);
	}
	
	public void placeDiagonal(TextView text) {
		labels.placeLeft(text);
	}

	public void placeCenter(ImageView icon) {
		labels.placeCorner(icon);
	}
	
	public void placeCenter(TextView text) {
		labels.placeCenter(text);
	}

	public void placeSide(ImageView icon) {
		labels.placeLeft(icon);
	}

	public void placeSide(TextView text) {
		labels.placeBottomLeft(text);
	}

	public void placeTail(ImageView icon) {
		labels.placeCenter(icon);
	}

	public void placeHead(ImageView icon) {
		labels.placeBottomLeft(icon);
	}

	public void placeEnd(ImageView icon) {
		labels.placeTopLeft(icon);
	}
	
	public void placeStart(ImageView icon) {
		labels.placeSide(icon);
	}

	public void placeNorth(ImageView icon) {
		labels.placeTail(icon);
	}

	public void placeSouth(ImageView icon) {
		labels.placeHead(icon);
	}

	/**
	 * Layout manager for board and header labels.
	 */
	public class LabelLayout {
		
		/**
		 * The sizes are in unscaled units. In enlarged mode the constructor turns them into
		 * labelSize 54, smallSize 27 and iconSize 78.
		 */
		private int smallSize = 28;
		private int labelSize = 36;
		private int iconSize = 52;
		private int startX = 0; 
		
		private final int origin;
		private final double spanX;
		private final double spanY;
		
		private final int width; 
		private final int maxBound; 
		private final int column;

		public LabelLayout(int width, int maxBound, int column) {
			this.origin = 0;
			this.column = column;
			this.maxBound = maxBound; 
			this.width = width; 
			this.spanX = 0.45 * width;
			this.spanY = 0.16 * maxBound;  
			// This reads the outer enlarged flag, which holds the right value only because the
			// outer constructor sets it before building this object.
			if (enlarged) {
				labelSize = (int) (labelSize * 1.5);
				smallSize = labelSize/2;
		    	iconSize = (int) (iconSize * 1.5);
			}
			
			// This is the left edge of a block three icons wide that ends at the right edge of the
			// header. With width 1080 and scale 3 it gives 360 - 156 = 204, or 360 - 234 = 126
			// when enlarged.
			this.startX = (int) (width/scale - iconSize*3);
		}
		
		public int getLabelArea() {
			// Normal mode reserves two label rows plus two small rows, 72 + 56 = 128 units.
			// Enlarged mode reserves only two label rows, 108 units.
			return enlarged ? labelSize*2 : labelSize*2 + smallSize*2;
		}
		
		public void placeTop(ImageView icon) {
			MenuViewFactory.setScaledLayoutBounds(
					icon, startX, 0,
					iconSize, labelSize, scale);
		}
		
		public void placeTopRow(ImageView[] icons, boolean third) {
			// Unless third is set, the row sits one small row lower.
			int startY = third ? 0 : smallSize;   
			int offset = 0;

			for (ImageView icon : icons) {
				// icons are laid out side by side, each one smallSize further right
				float offsetX = enlarged ? startX/2 : width/scale/2.0F;
				int offsetY = enlarged ? labelSize : labelSize*2;
				
				// Each slot is smallSize wide, and the icon is inset by 5 on every side. With
				// smallSize 28 this gives an 18 by 18 icon.
				MenuViewFactory.setScaledLayoutBounds(
						icon, offsetX - smallSize + 5 + offset, offsetY + startY + 5,
						smallSize-10, smallSize-10, scale);
				offset += smallSize;
				
			}
		}
		
		public void placeTop(TextView text) {
			// Both branches give the same value: the right end of the three-icon block minus half
			// an icon.
			int offsetX = enlarged ? startX + iconSize*3 - iconSize/2 : startX + iconSize*3 - iconSize/2;
			int offsetY = enlarged ? labelSize : labelSize;
			
			MenuViewFactory.setScaledLayoutBounds(text, offsetX, offsetY, labelSize/2 + 3, labelSize/2 + 3, scale);
		}
		
		public void placeRight(ImageView icon) {
			int offsetX = enlarged ? startX + iconSize : startX + iconSize;
			int offsetY = enlarged ? labelSize : labelSize;
			MenuViewFactory.setScaledLayoutBounds(
					icon, offsetX, offsetY,
					iconSize*2, labelSize, scale);
		}
		
		public void placeBottom(TextView text) {
			int offsetX = enlarged ? smallSize : smallSize;
			int offsetY = enlarged ? labelSize : labelSize*2;
			
			if (enlarged) {
				MenuViewFactory.setScaledLayoutBounds(text, offsetX, offsetY, startX - smallSize, labelSize/2, scale);
			} else {
				// Spans from smallSize to the right edge of the width in units, with one small row
				// of height.
				MenuViewFactory.setScaledLayoutBounds(text, offsetX, offsetY, width / scale - smallSize, smallSize, scale);
			}
		}
		
		public void placeCorner(ImageView icon) {
			if (enlarged) {
				MenuViewFactory.setScaledLayoutBounds(icon, 0, 0, startX, labelSize, scale);
			} else {
				MenuViewFactory.setScaledLayoutBounds(icon, 0, 0, startX, labelSize*2, scale);
			}
		}
		
		public void placeCorner(TextView text) {
			
			int offsetX = enlarged ? smallSize : smallSize;
			int offsetY = enlarged ? labelSize+smallSize : labelSize*2 + smallSize;
			if (enlarged) {
				MenuViewFactory.setScaledLayoutBounds(text, offsetX, offsetY, startX - smallSize, labelSize/2, scale);	
			} else {
				MenuViewFactory.setScaledLayoutBounds(text, offsetX, offsetY, grid.getWidth() - smallSize, smallSize, scale);	
			}
		}
		
		public void placeLeft(ImageView icon) {
			int offsetX = startX;
			int offsetY = labelSize;
			MenuViewFactory.setScaledLayoutBounds(icon, offsetX, offsetY, iconSize, labelSize, scale);
		}
		
		public void placeLeft(TextView text) {
			if (enlarged) {
				MenuViewFactory.setScaledLayoutBounds(text, 3, labelSize + smallSize + 3, smallSize-6, labelSize/2-6, scale);				
			} else {
				int offsetX = 3;
				int offsetY = labelSize*2 + smallSize + 3;
				int soloSize = smallSize-6;
				MenuViewFactory.setScaledLayoutBounds(text, offsetX, offsetY, soloSize, soloSize, scale);
			}
		}
		
		public void placeCenter(ImageView icon) {
			int offset = startX;
			MenuViewFactory.setScaledLayoutBounds(icon, offset + iconSize, 0, iconSize*2, labelSize, scale);
		}
		
		public void placeCenter(TextView text) {
			if (enlarged) {
				MenuViewFactory.setScaledLayoutBounds(text, 0, labelSize + smallSize, startX - smallSize/2, labelSize/2-0, scale);
			} else {
				double offsetY = labelSize*2 + smallSize;
				MenuViewFactory.setScaledLayoutBounds(text, 0, offsetY, grid.getWidth() - smallSize/2, smallSize, scale);
			}
		}
		
		public void placeBottomLeft(ImageView icon) {
			if (enlarged) {
				MenuViewFactory.setScaledLayoutBounds(icon, 0, labelSize, startX, labelSize/2, scale);
			} else {
				MenuViewFactory.setScaledLayoutBounds(icon, 0, labelSize*2, width, smallSize, scale);
			}
		}
		
		public void placeBottomLeft(TextView text) {
			// below the grid, but kept inside the available height
			int offsetY = (int) (grid.getBoardHeight() + 125 + smallSize);
			// Unlike most methods here, no scale is passed, so the grid's pixel height is used
			// directly. With a grid height of 1200, smallSize 28 and maxBound 1300, 1353 exceeds
			// the bound, so the text is placed at 1272.
			MenuViewFactory.setViewBounds(text, 0, offsetY > this.maxBound ? this.maxBound-smallSize : offsetY, width, smallSize);
		}
		
		public void placeTopLeft(ImageView icon) {
			int offsetX = (enlarged ? 3 : 3);
			int offsetY = (enlarged ? labelSize : labelSize*2 + 3);
			int soloSize = smallSize-6;
			
				
			if (enlarged) {
				MenuViewFactory.setScaledLayoutBounds(icon, offsetX, labelSize+offsetX, soloSize, labelSize/2-6, scale);
			} else {
				MenuViewFactory.setScaledLayoutBounds(icon, offsetX, offsetY, soloSize, soloSize, scale);
			}
		}
		
		public void placeTopLeft(TextView text) {
			int offsetX = (enlarged ? 2 : 2);
			int offsetY = (enlarged ? labelSize : labelSize*2 + 0);
			int soloSize = smallSize-4;
			// The extra 2 units only affect the non-enlarged branch, because the enlarged branch
			// computes its own y.
			offsetY += offsetX;
			
			if (enlarged) {
				MenuViewFactory.setScaledLayoutBounds(text, offsetX, labelSize+offsetX, soloSize, labelSize/2-4, scale);
			} else {
				MenuViewFactory.setScaledLayoutBounds(text, offsetX, offsetY, soloSize, soloSize, scale);
			}
		}
		
		public void placeSide(ImageView icon) {
			if (enlarged) {
				MenuViewFactory.setScaledLayoutBounds(icon, 0, labelSize + smallSize, startX, labelSize/2, scale);
			} else {
				MenuViewFactory.setScaledLayoutBounds(icon, 0, labelSize*2 + smallSize, grid.getWidth(), smallSize, scale);
			}
		}
		
		public void placeSide(TextView text) {
			if (enlarged) {
				MenuViewFactory.setScaledLayoutBounds(text, 0, labelSize, startX-smallSize/2, labelSize/2, scale);
			} else {
				MenuViewFactory.setScaledLayoutBounds(text, 0, labelSize*2, width - smallSize/2, smallSize, scale);
			}
		}
		
		public void placeTail(ImageView icon) {
			if (enlarged) {
				MenuViewFactory.setScaledLayoutBounds(icon, 3, labelSize + smallSize + 3, smallSize-6, labelSize/2-6, scale);
			} else {
				MenuViewFactory.setScaledLayoutBounds(icon, 3, labelSize*2 + smallSize + 3, smallSize-6, smallSize-6, scale);
			}
		}
		
		public void placeHead(ImageView icon) {
			// below the grid, but kept inside the available height
			int offsetY = (int) (grid.getBoardHeight() + 125 + smallSize);
			// Uses the same clamp as placeBottomLeft(TextView): anything that would start past
			// maxBound is pulled up to one small row above it.
			MenuViewFactory.setViewBounds(icon, 0, offsetY > this.maxBound ? this.maxBound-smallSize : offsetY, width, smallSize);
		}
		
	}
	
	/**
	 * Layout manager for board grid and cell markers.
	 */
	public class GridLayout {
		
		private final int cellSize;
		private final int width;
		private final int height;
		/**
		 * The label area height in unscaled units, which every pixel y on the grid adds after
		 * multiplying by scale.
		 */
		private final int topOffset;

		public GridLayout(int width, int height, int cellSize, int topOffset) {
			this.cellSize = cellSize;
			this.width = width;
			this.height = height;
			this.topOffset = topOffset;
		}
		
		public double getBoardHeight() {
			// With topOffset 128, scale 3 and cellSize 108, this gives 384 + 1080 = 1464 pixels.
			return topOffset * scale + cellSize * 10;
		}
		
		/**
		 * Each marker's tag must hold its Integer cell index. Null entries are skipped, but a null
		 * tag throws when it is unboxed. The first tag at or beyond the list size stops the loop,
		 * so the markers after it stay unplaced.
		 */
		public void placeMarkers(ArrayList<ImageView> markers) {
			int position = -1;
			for (ImageView marker : markers) {
				if (marker == null) {
					continue;
				}
				position = (Integer)marker.getTag();
				if (position >= markers.size()) {
					break;
				}
				marker.setDrawingCacheEnabled(true);
				
				// Measuring with mode and size 0 lets the view report its natural size, so the
				// layout and drawing cache that follow have real dimensions.
				marker.measure(View.MeasureSpec.makeMeasureSpec(0, 0), View.MeasureSpec.makeMeasureSpec(0, 0));
				marker.layout(0, 0, marker.getMeasuredWidth(), marker.getMeasuredHeight());
				marker.buildDrawingCache(true);
				
				int y = ShipBoard.row(position);
				int x = ShipBoard.column(position);
				// The marker is placed when either the row or the column is non-negative.
				if (y > -1 || x > -1) {
					// Bounds are in pixels. Row 2, column 3, cellSize 108, topOffset 128 and scale
					// 3 give x 324 and y 384 + 216 = 600.
					MenuViewFactory.setLayoutBounds(marker, x * cellSize , topOffset * scale + y * cellSize, cellSize, cellSize);
				}
				marker.setDrawingCacheEnabled(false);
			}
		}

		public void placeGridIcon(ImageView icon) {
			int iconWidth = enlarged ? 125 : 53;
			int iconHeight = enlarged ? 222 : 94;
			
			// centered horizontally on the first cell
			int centerXpos = -(int) (iconWidth * scale - cellSize )/2;
			// The icon must already have RelativeLayout.LayoutParams, otherwise the cast throws.
			RelativeLayout.LayoutParams iconParams = (RelativeLayout.LayoutParams) icon.getLayoutParams();
			iconParams.leftMargin = centerXpos;
			// The icon starts 15 scaled units above the grid's bottom edge, so it overlaps the
			// last row slightly.
			iconParams.topMargin = (int) (getBoardHeight() - (15 * scale));
			iconParams.width = (int) (iconWidth * scale);
			iconParams.height = (int) (iconHeight * scale);
			icon.setLayoutParams(iconParams);
			icon.requestLayout();
		}
		
		public void animateSlide(final ImageView icon, int position) {
			int zOffset = (int) (50.0F - cellSize / scale) / 2;
			int atY = ShipBoard.row(position);
			int atX = ShipBoard.column(position);
			int from = atX * cellSize;
			double boardHeight = getBoardHeight();
			float to = atY * cellSize;
			// The start and end x are the same, so the icon only moves vertically, from
			// boardHeight / scale to the ship's row y.
			TranslateAnimation animSlide = new TranslateAnimation(from, from, (float) (boardHeight / scale), to);
			animSlide.setDuration(1500);
			// With fill-after off, the view shows its laid-out position again once the 1.5 second
			// slide ends.
			animSlide.setFillAfter(false);
			icon.startAnimation(animSlide);
		}
		
		public void placeShip(Ship ship) {
			int origin = ship.getPosition();
			int vertical = ShipBoard.row(origin);
			int horizontal = ShipBoard.column(origin);

			// a ship covers one cell per unit of length along its orientation
			int span = cellSize;
			int sizeX = span;
			int sizeY = span;
			// Lengths in cells are 5 for an aircraft carrier, 4 for a battleship, 3 for a
			// destroyer or submarine and 2 for a patrol boat. Any other type or orientation keeps
			// a single cell.
			switch (ship.getOrientation()) {
				case HORIZONTAL:
					switch (ship.getType()) {
						case BATTLESHIP:
							sizeX = 4 * span;
							sizeY = span;
							break;
						case AIRCRAFT_CARRIER:
							sizeX = 5 * span;
							sizeY = span;
							break;
						case DESTROYER:
						case SUBMARINE:
							sizeX = 3 * span;
							sizeY = span;
							break;
						case PATROL_BOAT:
							sizeX = 2 * span;
							sizeY = span;
							break;
						default:
							break;
					}
					break;
				case VERTICAL:
					switch (ship.getType()) {
						case BATTLESHIP:
							sizeX = span;
							sizeY = 4 * span;
							break;
						case AIRCRAFT_CARRIER:
							sizeX = span;
							sizeY = 5 * span;
							break;
						case DESTROYER:
						case SUBMARINE:
							sizeX = span;
							sizeY = 3 * span;
							break;
						case PATROL_BOAT:
							sizeX = span;
							sizeY = 2 * span;
							break;
						default:
							break;
					}
					break;
				default:
					sizeX = span;
					sizeY = span;
			}
			
			ImageView view = ship.getView();
			view.setDrawingCacheEnabled(true);
			view.measure(View.MeasureSpec.makeMeasureSpec(0, 0), View.MeasureSpec.makeMeasureSpec(0, 0));
			view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
			view.buildDrawingCache(true);
			view.setVisibility(View.VISIBLE);
			// The position is in pixels: the column times cellSize, and the grid top plus the row
			// times cellSize.
			MenuViewFactory.setLayoutBounds(view, horizontal * cellSize , topOffset * scale + vertical * cellSize, sizeX, sizeY);
			
			switch (ship.getOrientation()) {
				case HORIZONTAL:
					AppUtils.rotateView(view, 0.0F);
					break;
				case VERTICAL:
					// Vertical ships are drawn rotated by 270 degrees, and horizontal ships get a
					// rotation of 0.
					AppUtils.rotateView(view, 270.0F);
					break;
				default:
					break;
			}
		    view.setDrawingCacheEnabled(false);
		}

		/**
		 * The grid width in pixels (cellUnit * 10).
		 */
		public double getWidth() {
			return width;
		}

		public void placeBottomIcon(ImageView icon) {
			double factor = 1;
			if (enlarged) {
				factor = 1.5;
			}
			
			// A full-width strip that starts at the grid's bottom edge. It is 125 units tall, or
			// 187.5 when enlarged.
			MenuViewFactory.setScaledLayoutBounds(icon, 0, getBoardHeight() / scale, width / scale, 125 * factor, scale);
		}
		
		public void placeCenterIcon(ImageView icon) { 
		
			double factor = 1;
			if (enlarged) {
				factor = 1.5;
			}
			
			// A strip 25 units tall, or 37.5 when enlarged, whose bottom lines up with the grid's
			// bottom edge.
			MenuViewFactory.setScaledLayoutBounds(icon, 0, (getBoardHeight() - (25 * factor)) / scale, width, 25 * factor, scale);
		}
		
		public void placeEdge(ImageView icon) {
			// Covers the whole ten by ten grid in pixels, starting at its top edge.
			MenuViewFactory.setLayoutBounds(icon, 0, topOffset * scale, cellSize * 10, cellSize * 10);
		}

	}
	
}
