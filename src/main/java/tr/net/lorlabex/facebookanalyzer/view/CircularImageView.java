/*
 * Clips all drawing, background included, to a circle centred in the view whose radius is half the
 * smaller side, so a 200 by 100 view shows a circle of radius 50 in its middle. The path is
 * rebuilt on every draw, so size changes need no extra handling, and save and restore keep the
 * clip from reaching later drawing on the same canvas.
 */
package tr.net.lorlabex.facebookanalyzer.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An ImageView whose image and background are cut to the largest circle that fits in it.
 */
public class CircularImageView extends AppCompatImageView {
    private final Path circle = new Path();

    public CircularImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void draw(Canvas canvas) {
        circle.reset();
        circle.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(circle);
        super.draw(canvas);
        canvas.restore();
    }
}
