/*
 * Image view that draws a coloured mask over its image, with the tint and opacity set by playback
 * commands and screen orientation. execute switches to play, pause or seek styling only when the
 * command changes. onMeasure sizes the mask, and onDraw paints it after the image. Portrait play
 * is the only state at 100 percent; every other combination uses 15.
 */
package com.zalnelia.player;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.makeramen.roundedimageview.RoundedImageView;
import com.zalnelia.R;
import com.zalnelia.player.commands.ICommand;

public class BackgroundStateView extends RoundedImageView implements ICommand
{
    /**
     * Starts as PLAY, but playCommand is never applied at startup. execute ignores a repeated
     * command, so the mask keeps the plain colour from init until a different command arrives.
     */
    protected Command command = Command.PLAY;

    /**
     * These values are percentages; percentToAlphaValue turns them into 0 to 255 alpha.
     */
    private static final int PORT_PLAY_OPACITY = 100;
    private static final int PORT_PAUSE_OPACITY = 15;
    private static final int PORT_SEEK_OPACITY = 15;
    private static final int LAND_PLAY_OPACITY = 15;
    private static final int LAND_PAUSE_OPACITY = 15;
    private static final int LAND_SEEK_OPACITY = 15;

    private int colorPauseState, colorPlayState;

    private Drawable mask;

    public BackgroundStateView(Context context) {
        super(context);
        init();
    }

    public BackgroundStateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BackgroundStateView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @Override
    protected void onMeasure(int wSpec, int hSpec) {
        super.onMeasure(wSpec, hSpec);
        // Reset on every measure so the mask follows size changes.
        mask.setBounds(getPaddingLeft(), getPaddingTop(),
                getMeasuredWidth() - getPaddingLeft() - getPaddingRight(),
                getMeasuredHeight() - getPaddingTop() - getPaddingBottom());
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        mask.draw(canvas);
    }

    @Override
    public void execute(Command c)
    {
        // The same command twice does nothing, and a rotation alone does not reapply the opacity
        // until the command changes.
        if (command != c) {
            command = c;
            switch (command) {
                case PLAY:  playCommand(); break;
                case SEEK:  seekCommand(); break;
                case PAUSE: pauseCommand(); break;
                default: break;
            }
        }
    }

    private void init()
    {
        colorPlayState = getResources().getColor(R.color.black_60);
        colorPauseState = getResources().getColor(R.color.navy01_90);
        mask = new ColorDrawable(colorPlayState);
    }

    protected void playCommand()
    {
        if (isPortrait()) {
            percentToAlphaValue(PORT_PLAY_OPACITY);
        }
        else {
            percentToAlphaValue(LAND_PLAY_OPACITY);
        }
        mask.setColorFilter(colorPlayState, PorterDuff.Mode.SRC_IN);
    }

    protected void pauseCommand()
    {
        if (isPortrait()) {
            percentToAlphaValue(PORT_PAUSE_OPACITY);
        }
        else {
            percentToAlphaValue(LAND_PAUSE_OPACITY);
        }
        // Pause is the only state that tints with colorPauseState; seek reuses the play colour.
        mask.setColorFilter(colorPauseState, PorterDuff.Mode.SRC_IN);
    }

    protected void seekCommand()
    {
        if (isPortrait()) {
            percentToAlphaValue(PORT_SEEK_OPACITY);
        }
        else {
            percentToAlphaValue(LAND_SEEK_OPACITY);
        }
        mask.setColorFilter(colorPlayState, PorterDuff.Mode.SRC_IN);
    }

    private void percentToAlphaValue(int percent)
    {
        // Integer math: 15 percent gives 15*255/100 = 38, and 100 percent gives 255.
        mask.setAlpha(percent * 255 / 100);
    }

    private boolean isPortrait()
    {
        // Any orientation other than portrait, including undefined, gets the landscape opacities.
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }
}
