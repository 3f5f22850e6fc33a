/*
 * Stand-in for yuku.ambilwarna.AmbilWarnaKotak of the "ambilwarna" colour-picker library (published
 * only on JitPack, so not available to this build). It is the saturation/value square of the
 * project's AmbilWarnaDialog: for the hue given to setHue, saturation grows from left to right and
 * value falls from top to bottom.
 */
package yuku.ambilwarna;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

public class AmbilWarnaKotak extends View {
    private final Paint paint = new Paint();
    private final float[] color = {1.f, 1.f, 1.f};

    public AmbilWarnaKotak(Context context, AttributeSet attrs) {
        super(context, attrs);
        // a ComposeShader of two gradients is not drawn by the hardware renderer before API 28
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Shader value = new LinearGradient(0.f, 0.f, 0.f, getMeasuredHeight(), Color.WHITE, Color.BLACK, Shader.TileMode.CLAMP);
        Shader saturation = new LinearGradient(0.f, 0.f, getMeasuredWidth(), 0.f, Color.WHITE, Color.HSVToColor(color), Shader.TileMode.CLAMP);
        paint.setShader(new ComposeShader(value, saturation, PorterDuff.Mode.MULTIPLY));
        canvas.drawRect(0.f, 0.f, getMeasuredWidth(), getMeasuredHeight(), paint);
    }

    public void setHue(float hue) {
        color[0] = hue;
        invalidate();
    }
}
