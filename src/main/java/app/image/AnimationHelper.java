package app.image;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Helper class for animations.
 */
public class AnimationHelper {

    /**
     * Play an animation on a view.
     *
     * @param context The context to load the animation from
     * @param view The view to animate
     * @param animationId The animation resource ID
     * @param listener Optional callback for animation events
     */
    public static void playAnimation(
            @NonNull Context context,
            @NonNull View view,
            int animationId,
            @Nullable Animation.AnimationListener listener
    ) {
        // An invalid resource id makes loadAnimation throw Resources.NotFoundException.
        Animation animation = AnimationUtils.loadAnimation(context, animationId);
        if (listener != null) {
            animation.setAnimationListener(listener);
        }
        // A new Animation is loaded on every call. Starting it replaces any animation already
        // running on the view.
        view.startAnimation(animation);
    }
}
