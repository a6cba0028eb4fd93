/*
 * Drives an editor's tool bar and brush mask: each button click sets a numeric mode, swaps that
 * button with its highlighted twin, shows a size or speed slider and reports the choice to a
 * ToolListener set by the host. getInstance returns one shared instance, re-binding its views to
 * the given activity and loading interstitial ads that some tool clicks show. The inner
 * BrushRenderer holds a mask bitmap sized to TransitionPlayer's frame; cutBrushArea paints circles
 * into it, keepBrushArea lifts circles out of it, and drawOverlay blends it, the selection
 * rectangle and the brush cursor onto a frame. Brush radius and blur are divided by the zoom
 * scale, so strokes keep their on-screen size. Region selection marks TransitionPlayer's points
 * through its forEachPoint callback.
 */
package mimenia.phototalking.livephoto.video.editor.brush;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdRequest;

import java.text.NumberFormat;

import mimenia.phototalking.livephoto.video.editor.AdConfig;
import mimenia.phototalking.livephoto.video.editor.R;
import mimenia.phototalking.livephoto.video.editor.geometry.Point;
import mimenia.phototalking.livephoto.video.editor.geometry.Triangle;

public class MaskBrushController implements View.OnClickListener {

    /**
     * Sequence-size limits, in pixels, for the size slider in mode 5. The slider runs from zero to
     * MAX - MIN, here 240 - 24 = 216.
     */
    public static final int MAX_SEQUENCE_SIZE;
    public static final int MIN_SEQUENCE_SIZE;
    private static final int DEFAULT_SEQUENCE_SIZE;
    /**
     * Outline width used for previews, the selection rectangle and the cursor. drawOverlay divides
     * it by the zoom scale but never lets it drop below half.
     */
    private static float strokeWidth;

    /**
     * Shared by every caller of getInstance. activity is replaced on each call, and the static ad
     * helpers read it.
     */
    private static MaskBrushController instance;
    private static Activity activity;
    static com.google.android.gms.ads.InterstitialAd adMobInterstitial;
    private static com.facebook.ads.InterstitialAd facebookInterstitial;

    private Point startPoint;
    private Point endPoint;

    private RelativeLayout sizeSubTool;
    private RelativeLayout speedSubTool;
    private SeekBar brushSizeSeekBar;
    private ImageButton btMovimento;
    private ImageButton btMovimentoHover;
    private ImageButton btMovSequence;
    private ImageButton btEstabilizar;
    private ImageButton btMovSequenceHover;
    private ImageButton btEstabilizarHover;
    private ImageButton btSelect;
    private ImageButton btSelectHover;
    private ImageButton btClearMask;
    private ImageButton btZoom;
    private ImageButton btZoomHover;
    private ImageButton btMask;
    private ImageButton btMaskHover;
    private ImageButton btClearMaskHover;
    private ImageButton btDelete;

    private int mode = 0;

    private BrushRenderer brushRenderer;
    private int brushAlpha = 150;

    private Paint dashPaint;
    private Paint circlePaint;
    private Paint fillPaint;
    private float touchX;
    private float touchY;

    private boolean enabled = true;
    private ToolListener toolListener;

    private boolean cursorVisible = false;
    private boolean selectionActive = false;
    private boolean panelOpen = false;

    static {
        // These resolve to stroke width 4, default sequence size 64, maximum 240 and minimum 24.
        strokeWidth = 4.0f;
        DEFAULT_SEQUENCE_SIZE = Math.round(64.0f);
        MAX_SEQUENCE_SIZE = Math.round(240.00002f);
        MIN_SEQUENCE_SIZE = Math.round(24.0f);
    }

    /**
     * Length of the sequence line, kept within MIN_SEQUENCE_SIZE..MAX_SEQUENCE_SIZE by the slider
     * mapping.
     */
    private int sequenceSize = DEFAULT_SEQUENCE_SIZE;

    /**
     * Animation duration in milliseconds. The preview shows speed / 1000 with an "s" suffix, and
     * the slider keeps it within 2000..10000.
     */
    private int speed = 10000;

    private MaskBrushController() {

    }


    /**
     * Each call reruns initViews, which builds a new BrushRenderer, so a mask drawn before is
     * dropped. It also reloads the AdMob interstitial and makes a new Facebook interstitial. The
     * activity must already hold every view id that initViews looks up.
     */
    public static MaskBrushController getInstance(final Activity activity) {
        if (instance == null)
            instance = new MaskBrushController();
        // Must be set before loadAds and initViews, because both read the static activity.
        MaskBrushController.activity = activity;
        instance.initViews();
        loadAds();
        facebookInterstitial = new com.facebook.ads.InterstitialAd(activity, AdConfig.interstitialPlacementId);
        facebookInterstitial.setAdListener(new InterstitialAdListener() {
            @Override
            public void onAdLoaded(Ad ad) {
                // Shows the ad as soon as it arrives. The btMovSequence click only calls loadAd,
                // so this callback is what puts the ad on screen.
                facebookInterstitial.show();
            }

            @Override
            public void onError(Ad ad, AdError error) {

            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }

            @Override
            public void onInterstitialDisplayed(Ad ad) {

            }

            @Override
            public void onInterstitialDismissed(Ad ad) {

            }
        });
        return instance;
    }


    /**
     * Replaces the static AdMob interstitial with a fresh one and starts loading it. The btSelect
     * and btApagarMascara clicks call this again once a shown ad closes, so a new ad is ready for
     * the next click.
     */
    public static void loadAds() {
        adMobInterstitial = new com.google.android.gms.ads.InterstitialAd(activity);
        adMobInterstitial.setAdUnitId(AdConfig.adUnitId);
        // The builder registers one test device id before building the request.
        AdRequest adRequest = new AdRequest.Builder().addTestDevice("7C148131BCF3CD5622929C350DC49AFA").build();
        adMobInterstitial.loadAd(adRequest);
    }

    /**
     * Returns the renderer's own mask bitmap, not a copy, so drawing on it changes the mask. It is
     * null until the first cutBrushArea or setBaseBitmap, and again after clearing.
     */
    public static Bitmap getMaskBitmap() {
        return instance != null ? instance.brushRenderer.bitmap : null;
    }

    /**
     * Unlike the getters around it, this has no null check, so getInstance must have run first.
     * The result lies within 3..100 once the slider has set it.
     */
    public static int getBrushSize() {
        return instance.brushSize;
    }

    public static int getBrushAlpha() {
        return instance == null ? 150 : instance.brushAlpha;
    }


    public static int getBrushColor() {
        // Opaque red is the renderer's default color.
        return instance == null ? Color.RED : instance.brushRenderer.getColor();
    }

    private int brushSize = 20;
    /**
     * Draws a preview of the sequence line for onSequenceSizeChanged. The bitmap is 10 pixels
     * wider than the line, leaving 5 on each side; the default 64 gives a 74 x 10 bitmap.
     */
    private Bitmap createSequenceBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(sequenceSize + 10, 10, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Point point = new Point(5, 5, sequenceSize + 5, 5);
        point.draw(canvas, 255, 1.0f);
        point.drawOutline(canvas, 255, 1.0f);
        return bitmap;
    }

    /**
     * Draws the brush preview: a filled circle of radius brushSize with a white ring. The side is
     * 2 * brushSize + 2 * strokeWidth, so the 4-pixel ring, which reaches 2 pixels past the
     * radius, stays inside. Size 20 gives a 48 x 48 bitmap with the centre at (24, 24).
     */
    private Bitmap createBrushPreview() {
        Bitmap bitmap = Bitmap.createBitmap(Math.round(getBrushSize() * 2 + strokeWidth * 2), Math.round(getBrushSize() * 2 + strokeWidth * 2), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        circlePaint.setStrokeWidth(strokeWidth);
        // Red in mask mode and green otherwise, which in practice means erase mode 6. setColor
        // also sets alpha, so the preview fill is opaque.
        if (mode == 3)
        fillPaint.setColor(Color.RED);
        else
        fillPaint.setColor(Color.GREEN);
        canvas.drawCircle(Math.round(bitmap.getWidth() / 2f), Math.round(bitmap.getHeight() / 2f), getBrushSize(), fillPaint);
        canvas.drawCircle(Math.round(bitmap.getWidth() / 2f), Math.round(bitmap.getHeight() / 2f), getBrushSize(), circlePaint);
        return bitmap;
    }


    /**
     * Maps the speed slider, whose max is 8000, to a duration: speed = 10000 - progress * 8000 /
     * max. Progress 0 gives 10000 ms, and progress 8000 gives 2000 ms.
     */
    class SpeedSeekListener implements SeekBar.OnSeekBarChangeListener {
        public void onProgressChanged(SeekBar seekBar, int newProgress, boolean fromUser) {
            speed = 10000 - Math.round(newProgress * 1f / seekBar.getMax() * 8000);

            // Changes made in code, such as from setSpeed, update speed only. Only a drag redraws
            // the bubble and notifies the listener, so toolListener must be set before the user
            // drags.
            if (fromUser) {
                NumberFormat nf = NumberFormat.getInstance();
                nf.setMaximumFractionDigits(1);

                // Builds a round bubble the size of previewImage. The radius is height / 2 - 2, so
                // half of the 4-pixel white stroke is not clipped.
                Bitmap bitmap = Bitmap.createBitmap(previewImage.getWidth(), previewImage.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setFilterBitmap(true);
                paint.setColor(android.support.v4.content.res.ResourcesCompat.getColor(activity.getResources(), R.color.colorAccent, null));
                paint.setStyle(Paint.Style.FILL);

                int pointX = bitmap.getWidth() / 2, pointY = bitmap.getHeight() / 2;

                canvas.drawCircle(pointX, pointY, (canvas.getHeight() / 2) - 2, paint);

                paint.setColor(Color.WHITE);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(4f);
                canvas.drawCircle(pointX, pointY, (canvas.getHeight() / 2) - 2, paint);

                paint = new Paint(Paint.ANTI_ALIAS_FLAG);

                paint.setColor(Color.WHITE);
                paint.setTextAlign(Paint.Align.CENTER);
                paint.setTextSize(60f);
                paint.setFakeBoldText(true);
                // Prints the speed with at most one decimal, e.g. 6500 gives "6.5s". The baseline
                // is shifted by half of descent + ascent, and ascent is negative, so the text sits
                // vertically centred.
                canvas.drawText(nf.format(speed / 1000f) + "s", Math.round(canvas.getWidth() / 2f), Math.round(canvas.getHeight() / 2f - (paint.descent() + paint.ascent()) / 2), paint);
                previewImage.setImageBitmap(bitmap);

                toolListener.onSpeedChanged(speed);
            }
        }

        /**
         * The bubble is visible only while a finger is on the slider.
         */
        public void onStartTrackingTouch(SeekBar seekBar) {
            previewImage.setVisibility(View.VISIBLE);
        }

        public void onStopTrackingTouch(SeekBar seekBar) {
            previewImage.setVisibility(View.INVISIBLE);

            toolListener.onSpeedChangeFinished(speed);
        }
    }

    /**
     * Removes a brush circle from the mask and returns what was inside it. The touch point is
     * saved so drawOverlay can draw the cursor there.
     */
    public Bitmap keepBrushArea(float x, float y, float scale) {
        touchX = x;
        touchY = y;
        return brushRenderer.keepCircle(x, y, scale);
    }

    public BlurMaskFilter createBlurFilter(float scale) {
        return brushRenderer == null ? null : brushRenderer.createBlurFilter(scale);
    }


    /**
     * Seek bars report only real changes, so stepping through 1 and 2 first makes the last
     * setProgress fire the listener even when the value is already current. Each step rewrites
     * speed, and only the last one matters. With spd = 6000, progress ends at 4000 and speed at
     * 6000. A value outside 2000..10000 is clamped by the slider, e.g. 1500 ends as 2000.
     */
    public void setSpeed(int spd) {
        speed = spd;

        speedSeekBar.setProgress(1);
        speedSeekBar.setProgress(2);
        speedSeekBar.setProgress(10000 - speed);
    }

    /**
     * A null argument drops the mask. Otherwise the renderer works on a mutable copy, and the
     * caller's bitmap is left untouched.
     */
    public void setBaseBitmap(Bitmap baseBitmap) {
        if (baseBitmap == null) {
            brushRenderer.clear();
        } else {
            brushRenderer.setBitmap(baseBitmap);
        }
    }

    /**
     * Draws onto canvasBitmap in place, so it must be mutable. The mask is blended first at the
     * renderer's alpha, 150 after initViews, and then the outlines are drawn. Coordinates are in
     * bitmap pixels, and the zoom scale shrinks the outlines. At scale 1 the stroke is 4; at scale
     * 4 it would be 1 but is held at 2.
     */
    public void drawOverlay(Bitmap canvasBitmap, float scale) {
        brushRenderer.drawOnto(canvasBitmap);

        Canvas canvas = new Canvas(canvasBitmap);

        float usedStrokeWidth = Math.max(strokeWidth / scale, strokeWidth / 2f);

       if (startPoint != null && endPoint != null && selectionActive) {
            // Dashes are Triangle.dashLength long with gaps twice as long, both divided by the
            // scale so they keep their on-screen length.
            dashPaint.setPathEffect(new DashPathEffect(new float[]{Triangle.dashLength / scale, (2 * Triangle.dashLength) / scale}, 0));
            dashPaint.setStrokeWidth(usedStrokeWidth);
            canvas.drawRect(startPoint.getX(), startPoint.getY(), endPoint.getX(), endPoint.getY(), dashPaint);
           Log.w("-----tamStroke", ""+usedStrokeWidth);
        }

        if (cursorVisible) {
            circlePaint.setStrokeWidth(usedStrokeWidth);
            // The radius brushSize / scale matches the circle that cutCircle and keepCircle draw,
            // so the cursor outlines the area they change.
            canvas.drawCircle(touchX, touchY, getBrushSize() / scale, circlePaint);
        }
    }

    /**
     * Keeps a and b for drawOverlay's dashed rectangle, then marks TransitionPlayer's points
     * inside it. The bounds are sorted per axis, so the drag may go in any direction: a = (100,
     * 50) and b = (40, 80) give Rect(40, 50, 100, 80).
     */
    public void selectRegion(final Point a, final Point b, final float scale) {
        startPoint = a;
        endPoint = b;

        final Rect bounds = new Rect(Math.round(b.getX() < a.getX() ? b.getX() : a.getX()),
                Math.round(b.getY() < a.getY() ? b.getY() : a.getY()),
                Math.round(b.getX() > a.getX() ? b.getX() : a.getX()),
                Math.round(b.getY() > a.getY() ? b.getY() : a.getY()));

        selectionActive = true;

        TransitionPlayer.getInstance().forEachPoint(new TransitionPlayer.ShapeListener() {

            public void onPoint(Point point) {
                // Setting the mark to the containment result also deselects every point outside the
                // rectangle, so a new selection replaces the previous one. Rect.contains excludes
                // the right and bottom edges and is false for an empty rectangle.
                point.setSelected(bounds.contains(Math.round(point.getX()), Math.round(point.getY())));
            }
        });

        // A drag no longer than 20 * scale counts as a tap: points within that distance of a are
        // selected and the delete button is shown. A tap gives an empty or tiny rectangle, so the
        // first pass selects little or nothing.
        if (a.distanceTo(b) <= 20.0 * scale) {
            TransitionPlayer.getInstance().forEachPoint(new TransitionPlayer.ShapeListener() {

                public void onPoint(Point point) {
                    if (point.isWithin(a, 20.0 * scale)) {
                        point.setSelected(true);

                        // The delete button appears only when some point is hit. A tap that hits
                        // no point leaves it as it was.
                        btDelete.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    public void setToolListener(ToolListener listener) {
        toolListener = listener;
    }


    /**
     * Turning this off hides the dashed rectangle in drawOverlay and leaves the stored corners as
     * they are.
     */
    public void setSelectionActive(boolean active) {
        selectionActive = active;
    }

    /**
     * Paints a brush circle into the mask and returns only its newly covered part. Like
     * keepBrushArea, it saves the touch point for the cursor.
     */
    public Bitmap cutBrushArea(float x, float y, float scale) {
        touchX = x;
        touchY = y;
        return brushRenderer.cutCircle(x, y, scale);
    }


    /**
     * Also hides the delete button, which selectRegion may have shown.
     */
    public void clearSelection() {
        TransitionPlayer.getInstance().forEachPoint(new DeselectListener());

        btDelete.setVisibility(View.INVISIBLE);
    }

    /**
     * Deselects every point, undoing selectRegion.
     */
    class DeselectListener implements TransitionPlayer.ShapeListener {

        public void onPoint(Point point) {
            point.setSelected(false);
        }
    }

    /**
     * Only drawOverlay reads this, so the cursor appears on its next call.
     */
    public void setCursorVisible(boolean visible) {
        cursorVisible = visible;
    }

    public void setDeleteVisible(boolean visible) {
        btDelete.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }


    public int getSequenceSize() {
        return sequenceSize;
    }

    public void setSizeSubToolVisible(boolean visible) {
        sizeSubTool.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public void setSpeedSubToolVisible(boolean visible) {
        speedSubTool.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public int getMode() {
        return mode;
    }

    private boolean modeChanged = false;

    /**
     * Only on a change from disabled to enabled does it reset the panels: size slider hidden,
     * speed slider and delete button shown. Only the plain tool buttons are switched on or off;
     * their highlighted twins and the delete button keep their own state.
     */
    public void setToolsEnabled(boolean enabled) {
        if (enabled && !this.enabled) {
            panelOpen = false;
            sizeSubTool.setVisibility(View.INVISIBLE);
            speedSubTool.setVisibility(View.VISIBLE);
            btDelete.setVisibility(View.VISIBLE);
        }
        this.enabled = enabled;

        btEstabilizar.setEnabled(enabled);
        btMovimento.setEnabled(enabled);
        btMask.setEnabled(enabled);
        btMovSequence.setEnabled(enabled);
        btClearMask.setEnabled(enabled);
        btSelect.setEnabled(enabled);
        btZoom.setEnabled(enabled);
    }

    public boolean isPanelOpen() {
        return panelOpen;
    }

    /**
     * Hides only the speed panel. The size panel is hidden by the onClick reset or by
     * setSizeSubToolVisible.
     */
    public void hideSubTools() {
        panelOpen = false;

        speedSubTool.setVisibility(View.INVISIBLE);

        if (toolListener != null) {
            toolListener.onHideSubTools();
        }
    }

    public void showSubTools() {
        panelOpen = true;

        speedSubTool.setVisibility(View.VISIBLE);

        if (toolListener != null) {
            toolListener.onShowSubTools();
        }
    }

    private SeekBar speedSeekBar;
    private ImageView previewImage;
    /**
     * Looks up every view by id in the current activity, so each must exist in its layout. Every
     * tool button starts disabled until setToolsEnabled(true). This creates a fresh renderer with
     * no mask and sets its blend alpha to brushAlpha.
     */
    public void initViews() {

        brushRenderer = new BrushRenderer();
        previewImage = (ImageView) activity.findViewById(R.id.detalhesTopo);
        previewImage.setVisibility(View.INVISIBLE);
        dashPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dashPaint.setFilterBitmap(true);
        dashPaint.setStyle(Paint.Style.STROKE);
        dashPaint.setColor(Color.WHITE);
        dashPaint.setStrokeWidth(strokeWidth);

        circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        circlePaint.setFilterBitmap(true);
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setColor(Color.WHITE);
        circlePaint.setStrokeWidth(strokeWidth);

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setFilterBitmap(true);
        fillPaint.setStyle(Paint.Style.FILL);
        // setColor on the next line also writes alpha, so the fill ends up with the renderer
        // colour's alpha.
        fillPaint.setAlpha(brushRenderer.getAlpha());
        fillPaint.setColor(brushRenderer.getColor());

        btMovimento = (ImageButton) activity.findViewById(R.id.btMovimento);
        btMovimento.setEnabled(false);
        btMovimento.setOnClickListener(this);
        btMovimentoHover = (ImageButton) activity.findViewById(R.id.btMovimento_hover);
        btMovimentoHover.setEnabled(false);
        btMovimentoHover.setOnClickListener(this);

        btMovSequence = (ImageButton) activity.findViewById(R.id.btMovSequence);
        btMovSequence.setEnabled(false);
        btMovSequence.setOnClickListener(this);
        btMovSequenceHover = (ImageButton) activity.findViewById(R.id.btMovSequence_hover);
        btMovSequenceHover.setEnabled(false);
        btMovSequenceHover.setOnClickListener(this);

        btSelect = (ImageButton) activity.findViewById(R.id.btSelect);
        btSelect.setEnabled(false);
        btSelect.setOnClickListener(this);
        btSelectHover = (ImageButton) activity.findViewById(R.id.btSelect_hover);
        btSelectHover.setEnabled(false);
        btSelectHover.setOnClickListener(this);



        btZoom = (ImageButton) activity.findViewById(R.id.btZoom);
        btZoom.setEnabled(false);
        btZoom.setOnClickListener(this);
        btZoomHover = (ImageButton) activity.findViewById(R.id.btZoom_hover);
        btZoomHover.setEnabled(false);
        btZoomHover.setOnClickListener(this);

        btEstabilizar = (ImageButton) activity.findViewById(R.id.btEstabilizar);
        btEstabilizar.setEnabled(false);
        btEstabilizar.setOnClickListener(this);
        btEstabilizarHover = (ImageButton) activity.findViewById(R.id.btEstabilizar_hover);
        btEstabilizarHover.setEnabled(false);
        btEstabilizarHover.setOnClickListener(this);

        btMask = (ImageButton) activity.findViewById(R.id.btMask);
        btMask.setEnabled(false);
        btMask.setOnClickListener(this);

        btMaskHover = (ImageButton) activity.findViewById(R.id.btMask_hover);
        btMaskHover.setEnabled(false);
        btMaskHover.setOnClickListener(this);

        btClearMask = (ImageButton) activity.findViewById(R.id.btApagarMascara);
        btClearMask.setEnabled(false);
        btClearMask.setOnClickListener(this);

        btClearMaskHover = (ImageButton) activity.findViewById(R.id.btApagarMascara_hover);
        btClearMaskHover.setEnabled(false);
        btClearMaskHover.setOnClickListener(this);


        btDelete = (ImageButton) activity.findViewById(R.id.btDelete);
        btDelete.setVisibility(View.INVISIBLE);
        btDelete.setOnClickListener(this);

        brushSizeSeekBar = (SeekBar) activity.findViewById(R.id.seekTamanhoPincel);
        brushSizeSeekBar.setOnSeekBarChangeListener(new BrushSizeSeekListener());


        speedSeekBar = (SeekBar) activity.findViewById(R.id.seekTempoVelocidade);
        // An 8000-step range, so one step is 1 ms of speed.
        speedSeekBar.setMax(8000);
        speedSeekBar.setOnSeekBarChangeListener(new SpeedSeekListener());

        sizeSubTool = (RelativeLayout) activity.findViewById(R.id.subToolTamMascara);
        sizeSubTool.setVisibility(View.INVISIBLE);
        speedSubTool = (RelativeLayout) activity.findViewById(R.id.subToolVelocidadePreview);
        speedSubTool.setVisibility(View.INVISIBLE);

        brushRenderer.clear();
        brushRenderer.setAlpha(brushAlpha);

        panelOpen = false;
    }

    private int lastMode = -1;

    /**
     * Every click first hides both sliders and the delete button, then the case for the clicked id
     * restores what that tool needs. Tool cases show the clicked button's highlighted twin and
     * every other tool's plain form, like a radio group. Modes are 1 movement, 2 stabilize, 3
     * mask, 4 select, 5 sequence, 6 erase and 7 zoom. Delete leaves the mode unchanged, and any
     * other id sets 0.
     */
    @Override
    public void onClick(View v) {

        sizeSubTool.setVisibility(View.INVISIBLE);

        speedSubTool.setVisibility(View.INVISIBLE);

        btDelete.setVisibility(View.INVISIBLE);

        modeChanged = false;

        switch (v.getId()) {

            case R.id.btMovimento:

                clearSelection();

                btMovimento.setVisibility(View.GONE);
                btMovimentoHover.setVisibility(View.VISIBLE);


                btClearMaskHover.setVisibility(View.GONE);
                btClearMask.setVisibility(View.VISIBLE);

                btMask.setVisibility(View.VISIBLE);
                btMaskHover.setVisibility(View.GONE);

                btMovSequence.setVisibility(View.VISIBLE);
                btMovSequenceHover.setVisibility(View.GONE);

                btEstabilizar.setVisibility(View.VISIBLE);
                btEstabilizarHover.setVisibility(View.GONE);

                btSelect.setVisibility(View.VISIBLE);
                btSelectHover.setVisibility(View.GONE);

                btZoom.setVisibility(View.VISIBLE);
                btZoomHover.setVisibility(View.GONE);

                hideSubTools();

                mode = 1;

                toolListener.onMovimentoSelected();
                break;

            case R.id.btEstabilizar:

                clearSelection();

                btEstabilizar.setVisibility(View.GONE);
                btEstabilizarHover.setVisibility(View.VISIBLE);

                btClearMaskHover.setVisibility(View.GONE);
                btClearMask.setVisibility(View.VISIBLE);

                btMovimento.setVisibility(View.VISIBLE);
                btMovimentoHover.setVisibility(View.GONE);

                btMovSequence.setVisibility(View.VISIBLE);
                btMovSequenceHover.setVisibility(View.GONE);

                btMask.setVisibility(View.VISIBLE);
                btMaskHover.setVisibility(View.GONE);

                btSelect.setVisibility(View.VISIBLE);
                btSelectHover.setVisibility(View.GONE);

                btZoom.setVisibility(View.VISIBLE);
                btZoomHover.setVisibility(View.GONE);

                hideSubTools();

                mode = 2;

                toolListener.onEstabilizarSelected();
                break;


            case R.id.btSelect:

                // Shows the ad only if one has loaded, and the tool switch goes on either way.
                // Closing the ad calls loadAds, which replaces the interstitial with a new one.
                if (adMobInterstitial.isLoaded()) {
                    adMobInterstitial.setAdListener(new com.google.android.gms.ads.AdListener() {
                        @Override
                        public void onAdClosed() {
                            super.onAdClosed();
                            loadAds();
                        }
                    });
                    adMobInterstitial.show();
                }

                btSelect.setVisibility(View.GONE);
                btSelectHover.setVisibility(View.VISIBLE);

                btClearMaskHover.setVisibility(View.GONE);
                btClearMask.setVisibility(View.VISIBLE);

                btMovimento.setVisibility(View.VISIBLE);
                btMovimentoHover.setVisibility(View.GONE);

                btMovSequence.setVisibility(View.VISIBLE);
                btMovSequenceHover.setVisibility(View.GONE);

                btEstabilizar.setVisibility(View.VISIBLE);
                btEstabilizarHover.setVisibility(View.GONE);

                btMask.setVisibility(View.VISIBLE);
                btMaskHover.setVisibility(View.GONE);

                btZoom.setVisibility(View.VISIBLE);
                btZoomHover.setVisibility(View.GONE);

                clearSelection();

                hideSubTools();

                mode = 4;
                toolListener.onSelectSelected();
                break;


            case R.id.btZoom:

                btZoom.setVisibility(View.GONE);
                btZoomHover.setVisibility(View.VISIBLE);

                btClearMaskHover.setVisibility(View.GONE);
                btClearMask.setVisibility(View.VISIBLE);

                btMovimento.setVisibility(View.VISIBLE);
                btMovimentoHover.setVisibility(View.GONE);

                btMovSequence.setVisibility(View.VISIBLE);
                btMovSequenceHover.setVisibility(View.GONE);


                btEstabilizar.setVisibility(View.VISIBLE);
                btEstabilizarHover.setVisibility(View.GONE);

                btSelect.setVisibility(View.VISIBLE);
                btSelectHover.setVisibility(View.GONE);

                btMask.setVisibility(View.VISIBLE);
                btMaskHover.setVisibility(View.GONE);

                hideSubTools();

                mode = 7;

                toolListener.onZoomSelected();
                break;


            case R.id.btMovSequence:

                // Starts a load only. The listener set in getInstance shows the ad once it loads.
                facebookInterstitial.loadAd();

                clearSelection();

                btMovSequence.setVisibility(View.GONE);
                btMovSequenceHover.setVisibility(View.VISIBLE);

                btMask.setVisibility(View.VISIBLE);
                btMaskHover.setVisibility(View.GONE);

                btClearMaskHover.setVisibility(View.GONE);
                btClearMask.setVisibility(View.VISIBLE);

                btMovimento.setVisibility(View.VISIBLE);
                btMovimentoHover.setVisibility(View.GONE);

                btEstabilizar.setVisibility(View.VISIBLE);
                btEstabilizarHover.setVisibility(View.GONE);

                btSelect.setVisibility(View.VISIBLE);
                btSelectHover.setVisibility(View.GONE);

                btZoom.setVisibility(View.VISIBLE);
                btZoomHover.setVisibility(View.GONE);

                hideSubTools();

                mode = 5;

                // Shown after hideSubTools so the size panel stays visible in this mode.
                sizeSubTool.setVisibility(View.VISIBLE);

                // The max is set before the progress, or a stored size above the old max would be
                // clamped. After mask mode's max of 97, size 200 needs progress 176. Both calls
                // come from code, so the listener ignores them.
                brushSizeSeekBar.setMax(MAX_SEQUENCE_SIZE - MIN_SEQUENCE_SIZE);
                brushSizeSeekBar.setProgress(sequenceSize - MIN_SEQUENCE_SIZE);

                toolListener.onSequenceSelected();
                toolListener.onSequenceSizeChanged(sequenceSize, createSequenceBitmap());
                break;


            case R.id.btMask:

                btMask.setVisibility(View.GONE);
                btMaskHover.setVisibility(View.VISIBLE);

                btClearMaskHover.setVisibility(View.GONE);
                btClearMask.setVisibility(View.VISIBLE);

                btMovimento.setVisibility(View.VISIBLE);
                btMovimentoHover.setVisibility(View.GONE);

                btMovSequence.setVisibility(View.VISIBLE);
                btMovSequenceHover.setVisibility(View.GONE);

                btEstabilizar.setVisibility(View.VISIBLE);
                btEstabilizarHover.setVisibility(View.GONE);

                btSelect.setVisibility(View.VISIBLE);
                btSelectHover.setVisibility(View.GONE);

                btZoom.setVisibility(View.VISIBLE);
                btZoomHover.setVisibility(View.GONE);

                clearSelection();

                hideSubTools();

                mode = 3;

                sizeSubTool.setVisibility(View.VISIBLE);

                // Maps brush size 3..100 onto progress 0..97. The default 20 gives progress 17.
                // Mask and erase modes share this one size.
                brushSizeSeekBar.setMax(97);
                brushSizeSeekBar.setProgress(brushSize - 3);

                toolListener.onMaskSelected();
                toolListener.onBrushSizeChanged(getBrushSize(), createBrushPreview());
                break;


            case R.id.btApagarMascara:

                if (adMobInterstitial.isLoaded()) {
                    adMobInterstitial.setAdListener(new com.google.android.gms.ads.AdListener() {
                        @Override
                        public void onAdClosed() {
                            super.onAdClosed();
                            loadAds();
                        }
                    });
                    adMobInterstitial.show();
                }

                btClearMaskHover.setVisibility(View.VISIBLE);
                btClearMask.setVisibility(View.GONE);

                btMask.setVisibility(View.VISIBLE);
                btMaskHover.setVisibility(View.GONE);

                btMovimento.setVisibility(View.VISIBLE);
                btMovimentoHover.setVisibility(View.GONE);

                btMovSequence.setVisibility(View.VISIBLE);
                btMovSequenceHover.setVisibility(View.GONE);

                btEstabilizar.setVisibility(View.VISIBLE);
                btEstabilizarHover.setVisibility(View.GONE);

                btSelect.setVisibility(View.VISIBLE);
                btSelectHover.setVisibility(View.GONE);

                btZoom.setVisibility(View.VISIBLE);
                btZoomHover.setVisibility(View.GONE);

                clearSelection();

                hideSubTools();

                // Of all the cases, only erase sets this flag. Each click resets it at the top.
                modeChanged = true;

                mode = 6;

                sizeSubTool.setVisibility(View.VISIBLE);

                brushSizeSeekBar.setMax(97);
                brushSizeSeekBar.setProgress(brushSize - 3);

                toolListener.onEraseSelected();
                toolListener.onBrushSizeChanged(getBrushSize(), createBrushPreview());
                break;

            case R.id.btDelete:

                hideSubTools();

                toolListener.onDeleteSelected();
                break;

            default:
                mode = 0;
                break;
        }
    }

    /**
     * Applies size-slider drags to the value for the current mode. Modes 3 and 6 set brushSize =
     * progress + 3, and mode 5 sets sequenceSize = 24 + progress. Other modes ignore the slider.
     */
    class BrushSizeSeekListener implements SeekBar.OnSeekBarChangeListener {

        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        public void onStopTrackingTouch(SeekBar seekBar) {
            // Reports sequenceSize with a null preview on release, whatever the mode.
            toolListener.onSequenceSizeChanged(sequenceSize, null);
        }

        public void onProgressChanged(SeekBar seekBar, int newProgress, boolean fromUser) {
            if (fromUser) {
                switch (mode) {
                    case 3:
                        brushSize = newProgress + 3;

                        toolListener.onBrushSizeChanged(brushSize, createBrushPreview());
                        break;
                    case 5:
                        sequenceSize = MIN_SEQUENCE_SIZE + newProgress;

                        toolListener.onSequenceSizeChanged(sequenceSize, createSequenceBitmap());
                        break;
                    case 6:
                        brushSize = newProgress + 3;

                        toolListener.onBrushSizeChanged(brushSize, createBrushPreview());
                        break;
                }
            }
        }
    }

    /**
     * Owns the mask bitmap and the canvas that draws into it, both in frame pixels. maskPaint
     * edits the mask with changing blend modes, and bitmapPaint blends the mask onto frames. The
     * mask is made lazily by cutCircle or given by setBitmap, and clear drops it.
     */
    private class BrushRenderer {

        private Paint bitmapPaint;
        private Paint maskPaint;
        private BlurMaskFilter blurFilter;
        /**
         * Blur as a fraction of the on-screen brush radius.
         */
        private float blurRadius = 0.1f;
        private Bitmap bitmap;
        private Canvas canvas;

        protected BrushRenderer() {
            blurFilter = new BlurMaskFilter(blurRadius, BlurMaskFilter.Blur.NORMAL);

            maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

            bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            bitmapPaint.setAntiAlias(true);
            bitmapPaint.setFilterBitmap(true);
            bitmapPaint.setStyle(Paint.Style.FILL);
            // The setColor call below resets this alpha to opaque. The blend alpha comes from
            // setAlpha in initViews.
            bitmapPaint.setAlpha(150);
            bitmapPaint.setColor(Color.RED);
            bitmapPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
            bitmapPaint.setMaskFilter(blurFilter);

            maskPaint.setStyle(Paint.Style.FILL);
            maskPaint.setFilterBitmap(true);
            maskPaint.setColor(Color.RED);
            maskPaint.setMaskFilter(blurFilter);
        }


        public int getColor() {
            return bitmapPaint.getColor();
        }

        /**
         * Adds a brush circle to the mask and returns only the part that was not masked before.
         * The temporary bitmap is built before the mask is painted; doing it after would subtract
         * the new circle from itself and return nothing. The radius is brushSize / scale,
         * e.g. 20 / 2 = 10, blurred by a tenth of that.
         */
        public Bitmap cutCircle(float x, float y, float scale) {
            if (bitmap == null) {
                // The first cut makes an empty mask at TransitionPlayer's frame size, so that size
                // must be known by then.
                bitmap = Bitmap.createBitmap(TransitionPlayer.getWidth(), TransitionPlayer.getHeight(), Bitmap.Config.ARGB_8888);
                canvas = new Canvas(bitmap);
            }

            maskPaint.setMaskFilter(createBlurFilter(scale));

            Bitmap createdBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas tempCanvas = new Canvas(createdBitmap);

            // keepCircle leaves CLEAR set on this shared paint, so the mode is reset before the
            // circle is drawn.
            maskPaint.setXfermode(null);

            tempCanvas.drawCircle(x, y, getBrushSize() * (1f / scale), maskPaint);

            maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

            // DST_OUT removes from the new circle every pixel the mask already covers.
            tempCanvas.drawBitmap(bitmap, 0f, 0f, maskPaint);

            // The plain mode paints the circle over the mask instead of erasing it.
            maskPaint.setXfermode(null);

            canvas.drawCircle(x, y, getBrushSize() * (1f / scale), maskPaint);
            return createdBitmap;
        }

        /**
         * scale is the zoom and a divisor, so it must be nonzero; e.g. brush size 20 with scale 1
         * gives a blur of 2.
         */
        public BlurMaskFilter createBlurFilter(float scale) {
            return new BlurMaskFilter(getBrushSize() * (1f / scale) * blurRadius, BlurMaskFilter.Blur.NORMAL);
        }

        public void setAlpha(int alpha) {
            bitmapPaint.setAlpha(alpha);
        }

        /**
         * Bitmap.copy gives a new mutable ARGB_8888 bitmap, which a Canvas needs. Later strokes
         * change only the copy.
         */
        public void setBitmap(Bitmap bm) {
            bitmap = bm.copy(Bitmap.Config.ARGB_8888, true);
            canvas = new Canvas(bitmap);
        }

        public int getAlpha() {
            return bitmapPaint.getAlpha();
        }

        /**
         * Returns null when there is no mask. Otherwise it returns the mask's pixels inside the
         * soft circle (DST_IN keeps the mask only where the circle is) and then clears that circle
         * from the mask with CLEAR. The CLEAR mode stays on maskPaint afterwards.
         */
        public Bitmap keepCircle(float x, float y, float scale) {
            if (bitmap == null) {
                return null;
            } else {
                Bitmap createdBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas tempCanvas = new Canvas(createdBitmap);

                maskPaint.setMaskFilter(createBlurFilter(scale));
                maskPaint.setXfermode(null);

                tempCanvas.drawCircle(x, y, getBrushSize() * (1f / scale), maskPaint);

                maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                tempCanvas.drawBitmap(bitmap, 0f, 0f, maskPaint);

                maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                canvas.drawCircle(x, y, getBrushSize() * (1f / scale), maskPaint);
                return createdBitmap;
            }

        }

        /**
         * Does nothing when there is no mask. Otherwise the mask is drawn at the origin, so it
         * must match the frame's pixel size.
         */
        public void drawOnto(Bitmap backgroundBitmap) {
            if (bitmap != null) {
                Canvas c = new Canvas(backgroundBitmap);

                c.drawBitmap(bitmap, 0f, 0f, bitmapPaint);
            }
        }

        /**
         * Only the bitmap is dropped. The next cutCircle makes both a new bitmap and a new canvas,
         * while keepCircle returns null until then.
         */
        public void clear() {
            if (bitmap != null) {
                bitmap = null;
            }
        }
    }

    /**
     * Callbacks from the tool bar to the host. The controller calls most of them without a null
     * check, so one must be set before any tool click or slider drag.
     */
    public interface ToolListener {

        /**
         * Fires on a brush-size drag in mask or erase mode and when either tool is chosen. The
         * preview comes from createBrushPreview.
         */
        void onBrushSizeChanged(int sizeValue, Bitmap preview);

        /**
         * Fires with a preview when the sequence tool is chosen or its size is dragged. On the
         * size slider's release it fires with a null preview.
         */
        void onSequenceSizeChanged(int sizeValue, Bitmap preview);

        /**
         * Fires on each user drag step of the speed slider. onSpeedChangeFinished fires once, on
         * release.
         */
        void onSpeedChanged(int speed);

        void onSpeedChangeFinished(int speed);

        void onMovimentoSelected();

        void onEstabilizarSelected();
        void onSelectSelected();

        void onZoomSelected();

        void onSequenceSelected();

        void onMaskSelected();

        void onDeleteSelected();

        void onEraseSelected();

        /**
         * Sent by showSubTools and hideSubTools, and only when a listener is set.
         */
        void onShowSubTools();

        void onHideSubTools();
    }
}
