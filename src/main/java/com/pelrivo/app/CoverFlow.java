/*
 * Shows an array of images as a fan of ReflectedItem views in a clipped Region above a scroll bar.
 * The current item sits in the centre, flat and full size, while the others are angled, shrunk and
 * spread to either side. All navigation funnels into centerIndex: clicks and scroll bar moves go
 * through moveToItem, and arrow keys call shift directly. shift changes centerIndex and calls
 * layoutItems, which redistributes items into leftGroup, centerGroup and rightGroup and animates
 * each item's translation, scale and angle. When code rather than the user moves the scroll bar,
 * scrollSyncing is set around the change so the scroll listener does not trigger a second move.
 */
package com.pelrivo.app;

import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.collections.ObservableList;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Group;
import javafx.scene.control.ScrollBar;
import javafx.scene.effect.PerspectiveTransform;
import javafx.scene.effect.Reflection;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Text;
import javafx.util.Duration;

/** A simulated cover flow visualization of a list of images. */
public class CoverFlow extends Region {

    /** Listener for activating an item in the flow. */
    public interface ItemListener {
        /**
         * Fired when one of the items in the cover flow is activated via an action like double click.
         *
         * @param item The item that was activated.
         */
        void onItemActivated(Image item);
    }
    
    /**
     * May stay null; the click handler checks it before firing, so double clicks are then ignored.
     */
    private ItemListener listener;
     
	public ItemListener getListener() {
		return listener;
	}

	public void setListener(ItemListener listener) {
		this.listener = listener;
	}

	/** Length of the slide in/out animation */
    private static final Duration ANIMATION_DURATION = Duration.millis(500.0d);

    /** The sliding interpolator - makes the animation effect start off slow and speed up and back to slow at the end. */
    private static final Interpolator INTERPOLATOR = Interpolator.EASE_BOTH;

    /** How much room to leave for each item */
    private static final double ITEM_SPACING = 80.0;
    /** How much each item to the left should be offset */
    private static final double LEFT_OFFSET = -150;
    /** How much each item to the right should be offset */
    private static final double RIGHT_OFFSET = 150;

    /** Scale for the images on the sides. 1 = same as center image, 0 = invisible */
    private static final double SIDE_SCALE = 0.7;
    
    /** The array of items in our cover flow view. */
    private ReflectedItem[] items;

    /** The root of this layout. */
    private Group root = new Group();
    
    /** Group holding the reflected items to the left of the center. */
    private Group leftGroup = new Group();

    /** Group holding the current center item. */
    private Group centerGroup = new Group();

    /** Group holding the reflected items to the right of the center. */
    private Group rightGroup = new Group();

    /** Index in items of the element in the center. */
    private int centerIndex = 0;
    
    /** The timeline used to animate the shift. */
    private Timeline timeline;

    /** The scrollbar at the bottom. */
    ScrollBar scrollBar = new ScrollBar();

    /** Whether we are currently syncing scroll bar to a center image change. */
    private boolean scrollSyncing = false;

    /** Clip rectangle to limit flow view to our bounds. */
    private Rectangle clipRect = new Rectangle();
    
    /**
     * Create a new cover flow view.
     *
     * @param images A list of the images we will make up our cover flow.
     * @param names A list of the names corresponding to our images.
     */
    public CoverFlow(Image[] images, String[] names) {
        // The clip rectangle is resized in layoutChildren, so side items translated past the
        // region's edges are cut off at its bounds.
        setClip(clipRect);

        // Dark vertical gradient background.
        setStyle("-fx-background-color: linear-gradient(to bottom, black 60, #141414 60.1%, black 100%);");
        scrollBar.setStyle("-fx-base: WHITESMOKE; -fx-background: WHITESMOKE;");

        // If names is null we default to an array of equal size with all elements null.
        if (names == null) {
            // When names is given, it must be at least as long as images, since names[i] is read
            // for every image.
            names = new String[images.length];
        }

        // Create our image items.
        this.items = new ReflectedItem[images.length];
        for (int i = 0; i < images.length; ++i) {
        	final Image image = images[i];
            final ReflectedItem item = items[i] = new ReflectedItem(images[i], names[i]);
            final double index = i;
            item.setOnMouseClicked(new EventHandler<MouseEvent>() {
            
                // Any click other than a primary double click recentres on this item. The first
                // click of a double click arrives with a click count of 1, so the item is already
                // centred when the listener fires.
                public void onMouseClick(MouseEvent me) {
                    // Fire the listener on double click, otherwise move the item to the center.
                    if (me.getButton().equals(MouseButton.PRIMARY) && me.getClickCount() == 2) {
                        if (listener != null) {
                            listener.onItemActivated(image);
                        }
                    } else {
                        // Move the item to the center and sync scroll bar
                        scrollSyncing = true;
                        // With scrollSyncing set, the value listener skips its own moveToItem
                        // call, leaving the explicit call below as the only move.
                        scrollBar.setValue(index);
                        scrollSyncing = false;

                        // Move to our new center.
                        moveToItem(item);
                    }
                }

				@Override
				public void handle(MouseEvent event) {
				     onMouseClick((MouseEvent)event);					
				}
            });
        }

        // Scroll bar defaults
        scrollBar.setMax(items.length - 1);
        // Values 0 through items.length - 1 map one to one onto item indices, and each step moves
        // one item. With no images the maximum is -1, and layoutItems fails on items[0].
        scrollBar.setVisibleAmount(1);
        scrollBar.setUnitIncrement(1);
        scrollBar.setBlockIncrement(1);
        // Listen to scroll bar changes to drive the current active item index.
        scrollBar.valueProperty().addListener(new InvalidationListener() {
        	  @Override
              public void invalidated(Observable ov) {
                  // The cast truncates, so dragging the thumb to 2.7 centres item 2; moveToItem
                  // ignores an item that is already centred.
                  if (!scrollSyncing) {
                      // scroll sync override is not on so let's process our bar move.
                      moveToItem(items[(int) scrollBar.getValue()]);
                  }
              }
        });

        // Add our children.
        root.getChildren().addAll(leftGroup, rightGroup, centerGroup);
        // centerGroup was added to root last, so the centre item paints over the side items, and
        // the scroll bar is added after root so it sits on top.
        getChildren().addAll(root, scrollBar);

        // Set defaults that we want.
        setFocusTraversable(true);

        // React to left/right key presses.
        setOnKeyPressed(new EventHandler<KeyEvent>() {
              public void onKeyEvent(KeyEvent ke) {
                  // LEFT passes a positive amount, moving the centre toward index 0, and RIGHT
                  // passes -1. The scroll bar is then synced to the new centerIndex without
                  // re-entering moveToItem.
                  if (ke.getCode() == KeyCode.LEFT) {
                      shift(1);
                      scrollSyncing = true;
                      scrollBar.setValue(centerIndex);
                      scrollSyncing = false;
                  } else if (ke.getCode() == KeyCode.RIGHT) {
                      shift(-1);
                      scrollSyncing = true;
                      scrollBar.setValue(centerIndex);
                      scrollSyncing = false;
                  }
              }

			@Override
			public void handle(KeyEvent event) {
			    onKeyEvent((KeyEvent)(Object)event);				
			}
        });

        // Finally do the initial layout.
        layoutItems();
    }

    /**
     * Root is offset so that a 512 by 512 area sits centred; for example, a 1000 by 700 region
     * gives layoutX 244 and layoutY 94.
     */
    @Override protected void layoutChildren() {
        // Keep clip rectangle in bounds.
        clipRect.setWidth(getWidth());
        clipRect.setHeight(getHeight());

        // Move our group to the correct spot.
        root.setLayoutY((getHeight() - 512) / 2);
        root.setLayoutX((getWidth() - 512) / 2);

        // Position the scroll bar at bottom of flow view.
        scrollBar.setLayoutX(10);
        // The bar is 15 pixels high, 25 pixels above the bottom edge, with 10-pixel side margins;
        // an 800-pixel-wide region gives a 780-pixel bar at x 10.
        scrollBar.setLayoutY(getHeight() - 25);
        scrollBar.resize(getWidth() - 20, 15);    
    }

    /** Sets up all our items in the fan like layout. */
    private void layoutItems() {
        // Clear the groups.
        leftGroup.getChildren().clear();
        // The groups are rebuilt on every layout. With five items and centerIndex 2, leftGroup
        // holds items 0 and 1, centerGroup holds item 2, and rightGroup holds items 4 then 3,
        // since the right loop runs downward.
        centerGroup.getChildren().clear();
        rightGroup.getChildren().clear();

        // Stick all our children into one of our three groups.
        for (int i = 0; i < centerIndex; ++i) {
            leftGroup.getChildren().add(items[i]);
        }
        centerGroup.getChildren().add(items[centerIndex]);
        for (int i = items.length - 1; i > centerIndex; --i) {
            rightGroup.getChildren().add(items[i]);
        }

        // Stop any in progress animations.
        if (timeline != null) {
            // Stopping the old timeline keeps two animations from driving the same properties;
            // items start the new animation from wherever they currently are.
            timeline.stop();
        }
        timeline = new Timeline();
        ObservableList<KeyFrame> keyFrames = timeline.getKeyFrames();
        for (int i = 0; i < leftGroup.getChildren().size(); ++i) {
            // Set our left center side just to the left of the center. 1 is furthest away.
            ReflectedItem it = items[i];
            // Lower indices land further left. With two left items, item 0 goes to -2*80 + 0 - 150
            // = -310 and item 1 goes to -230.
            double newX = -(leftGroup.getChildren().size() * ITEM_SPACING) + (i * ITEM_SPACING) + LEFT_OFFSET;
            keyFrames.add(new KeyFrame(ANIMATION_DURATION,
                new KeyValue(it.translateXProperty(), newX, INTERPOLATOR),
                new KeyValue(it.scaleXProperty(), SIDE_SCALE, INTERPOLATOR),
                new KeyValue(it.scaleYProperty(), SIDE_SCALE, INTERPOLATOR),
                new KeyValue(it.angle, 45.0, INTERPOLATOR)
               ));
        }
        // Our very center one is up front of course.
        ReflectedItem centerItem = items[centerIndex];
        // At 90 degrees the sine in ReflectedItem's angle handler is 1 and the cosine is 0, so the
        // centre item renders as an undistorted rectangle.
        keyFrames.add(new KeyFrame(ANIMATION_DURATION,
            new KeyValue(centerItem.translateXProperty(), 0, INTERPOLATOR),
            new KeyValue(centerItem.scaleXProperty(), 1.0, INTERPOLATOR),
            new KeyValue(centerItem.scaleYProperty(), 1.0, INTERPOLATOR),
            new KeyValue(centerItem.angle, 90.0, INTERPOLATOR)
        ));
        // And finally our right side items.
        for (int i = 0; i < rightGroup.getChildren().size(); ++i) {
            // i counts from the far right, matching the order in which rightGroup was filled. With
            // five items and centre 2, i = 0 is item 4 at 160 + 150 = 310, and i = 1 is item 3 at
            // 230.
            ReflectedItem it = items[items.length - i - 1];
            double newX = (rightGroup.getChildren().size() * ITEM_SPACING) - (i * ITEM_SPACING) + RIGHT_OFFSET;
            keyFrames.add(new KeyFrame(ANIMATION_DURATION,
                new KeyValue(it.translateXProperty(), newX, INTERPOLATOR),
                new KeyValue(it.scaleXProperty(), SIDE_SCALE, INTERPOLATOR),
                new KeyValue(it.scaleYProperty(), SIDE_SCALE, INTERPOLATOR),
                new KeyValue(it.angle, 135.0, INTERPOLATOR)
            ));
        }

        // Fire the animation.
        timeline.play();
    }

    /**
     * Moves the active item to the given item if it is different from the current center item.
     *
     * @param item The item to take the center spot.
     */
    private void moveToItem(ReflectedItem item) {
        int index;
        // Check if the clicked item is not the center item.
        for (index = 0; index < leftGroup.getChildren().size(); ++index) {
            if (leftGroup.getChildren().get(index) == item) {
                // We found it on the left, need to shift all those items to the right of it so that it
                // moves to the center spot.
                int shift = leftGroup.getChildren().size() - index;
                // The distance is the number of left items from index onward: with two left items,
                // clicking index 0 shifts by 2 and centerIndex drops from 2 to 0.
                shift(shift);
                return;
            }
        }
        // After layoutItems, centerGroup always holds exactly one child, so get(0) is the current
        // centre.
        if (centerGroup.getChildren().get(0) == item) {
            // It's already the center item, we don't want to fire again.
            return;
        }
        for (index = 0; index < rightGroup.getChildren().size(); ++index) {
            if (rightGroup.getChildren().get(index) == item) {
                // We found it on the right, need to shift all those items to the left of it so that it
                // moves to the center spot.
                int shift = -(rightGroup.getChildren().size() - index);
                // rightGroup index 0 is the last item, so the distance is the group size minus
                // index. With five items and centre 2, clicking item 4 gives -2, and centerIndex
                // becomes 4.
                shift(shift);
                return;
            }
        }
    }

    /**
     * Shifts the visual position of all cover flow items by the value. Left/right are relative to the current
     * position of the items. So if item 3 is the center being shown, shift(1) means that item 2 becomes the new center.
     * Similarly, shift(-1) means item 4 becomes the center item. There is no wrapping and a shift past the left most
     * item or shift past the right most item is a no-op.
     *
     * @param amount The amount to shift. Negative means to the right, positive means to the left.
     */
    public void shift(int amount) {
        // The guards test only the current position, so callers must keep centerIndex - amount
        // within 0 to items.length - 1. moveToItem's exact distances and the key handler's single
        // steps both stay within that range.
        if ((centerIndex <= 0) && (amount > 0)) {
            // We are at the left most item already.
            return;
        }
        if ((centerIndex >= items.length - 1) && (amount < 0)) {
            // We are at right most item already.
            return;
        }

        // We have to subtract by amount because when we move an item to the right the centerItem index
        // gets smaller.
        centerIndex -= amount;
        layoutItems();
    }

    /** Wrapper for a simple image view with reflection that allows us to transform it with a 3D rotation. */
    public static class ReflectedItem extends VBox {
        /** What percentage of our image size should be the reflection image? */
        private double reflectionFraction = 0.05;

        private double imageWidth;
        /** The total height of our composite. */
        private double totalHeight;
        /** Half width of the image. */
        private double halfWidth;
        /** How far to move perspective points for centers. */
        private double perspectiveDepth;

        /** The Perspective Transform for the item */
        private PerspectiveTransform transform = new PerspectiveTransform();

        /** The 3D rotation of the 2D image, treating it as a plane */
        private final DoubleProperty angle = new SimpleDoubleProperty(45.0) {
            @Override
            protected void invalidated() {
                // Each angle change recomputes the four corners of the perspective quad. For a 200
                // by 300 image, halfWidth is 100, perspectiveDepth is 20 and totalHeight is 310.
                // At 45 degrees, the left x is 100 - 70.7 - 1 = 28.3, the right x is 171.7, the
                // upper-left y is -14.1 and the upper-right y is 14.1, so the left edge is taller.
                // At 135 degrees the cosine flips sign and the right edge is taller.
                double lx = halfWidth - Math.sin(Math.toRadians(angle.get())) * halfWidth - 1;
                double rx = halfWidth + Math.sin(Math.toRadians(angle.get())) * halfWidth + 1;
                double uly = -Math.cos(Math.toRadians(angle.get())) * perspectiveDepth;
                double ury = -uly;

                transform.setUlx(lx);
                transform.setUly(uly);
                transform.setUrx(rx);
                transform.setUry(ury);
                transform.setLrx(rx);
                // The lower corners mirror the upper offsets, so each vertical edge grows or
                // shrinks by the same amount at top and bottom.
                transform.setLry(totalHeight + uly);
                transform.setLlx(lx);
                transform.setLly(totalHeight + ury);
            }
        };
        public final double getAngle() { return angle.getValue(); }
        public final void setAngle(double value) { angle.setValue(value); }
        public final DoubleProperty angleProperty() { return angle; }

        /**
         * Creates a new reflected item.
         *
         * @param image The image to reflect.
         * @param name An optional label to put at the bottom of the item.
         */
        public ReflectedItem(Image image, String name) {
            // We create a parent - vertical box to hold the real image
            // and the optional label below.
            this.imageWidth = image.getWidth();
            // Adds 5% of the image width as reflection height, for example 10 pixels for a
            // 200-pixel-wide image.
            this.totalHeight = image.getHeight() + imageWidth * reflectionFraction;
            this.halfWidth = imageWidth / 2;
            this.perspectiveDepth = imageWidth / 10;

            setSpacing(10.0);
            setAlignment(Pos.CENTER);

            // Do our reflection and get ready to throw it in.
            ImageView imageView = new ImageView(image);
            imageView.setPreserveRatio(true);
            Reflection reflection = new Reflection();
            reflection.setFraction(reflectionFraction);
            imageView.setEffect(reflection);

            // The effect is set on the whole VBox, so the label below the image is distorted along
            // with it.
            setEffect(transform);

            // Throw our image in, then we create a label for the image and add that too.
            getChildren().add(imageView);
            // A null name adds no Text node, leaving only the image.
            if (name != null) {
                Text text = new Text(name);
                text.setFill(Color.WHITE);

                getChildren().add(text);
            }
        }
    }
}
