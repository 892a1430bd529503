/*
 * Wraps three bar-and-label pairs found in the given layout, indexed 0 to 2 for stages 1 to 3.
 * Each label's layout text is saved once as its title. Every update then rewrites the label as
 * title plus percent, instead of appending to the previous text.
 */
package app.imagecut;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.km.animeapp.R;

/**
 * The three-stage progress panel of layout_anime_process (upload, face detection, rendering).
 * Creating it shows the panel from zero; a free user also sees the note about Pro.
 */
public class ProgressSteps {

    public final LinearLayout layout;
    public final ProgressBar[] bars = new ProgressBar[3];
    public final TextView[] labels = new TextView[3];
    public final CharSequence[] titles = new CharSequence[3];

    public ProgressSteps(Context context, LinearLayout layout, boolean purchased) {
        this.layout = layout;
        int[] barIds = {R.id.progress_step1, R.id.progress_step2, R.id.progress_step3};
        int[] labelIds = {R.id.txt_step1, R.id.txt_step2, R.id.txt_step3};
        for (int i = 0; i < 3; i++) {
            bars[i] = layout.findViewById(barIds[i]);
            labels[i] = layout.findViewById(labelIds[i]);
            titles[i] = labels[i].getText();
        }
        layout.findViewById(R.id.txt_process_pro).setVisibility(purchased ? View.GONE : View.VISIBLE);
        resetProgress();
        layout.setVisibility(View.VISIBLE);
    }

    /** Sets stage (1-3) to progress percent; the stages before it are complete. */
    public void updateProgress(int progress, int stage) {
        // Clamped to 0-100: updateProgress(150, 2) sets both stage 1 and stage 2 to 100%. The
        // stage must be 1 to 3; any other value indexes outside the arrays.
        int value = Math.max(0, Math.min(100, progress));
        for (int i = 0; i < stage - 1; i++) {
            setStage(i, 100);
        }
        setStage(stage - 1, value);
    }

    public void resetProgress() {
        for (int i = 0; i < 3; i++) {
            setStage(i, 0);
        }
    }

    public void hide() {
        // Only hides the panel. The bars keep their values until resetProgress runs or a new
        // instance is created.
        layout.setVisibility(View.GONE);
    }

    public boolean isVisible() {
        return layout.getVisibility() == View.VISIBLE;
    }

    private void setStage(int index, int value) {
        bars[index].setProgress(value);
        // Two spaces separate the title and the number, giving for example "title  40%".
        labels[index].setText(titles[index] + "  " + value + "%");
    }
}
