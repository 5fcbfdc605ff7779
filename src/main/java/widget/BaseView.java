package widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/** A plain View that layouts can inflate. */
public class BaseView extends View {

    public BaseView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }
}
