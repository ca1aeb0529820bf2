package dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;

/**
 * Asks what went wrong on the trip after a low rating. Send keeps the comment (getComment), Skip
 * clears it; either then runs the given continuation, which sends the rating.
 */
public class NegativeFeedbackCommentDialog extends SafeDialogFragment {
    private static String comment = "";

    private Runnable onDone;

    /** For re-creation by the fragment manager; the continuation is then gone. */
    public NegativeFeedbackCommentDialog() {
    }

    public NegativeFeedbackCommentDialog(Runnable onDone) {
        this.onDone = onDone;
    }

    /** The comment of the last feedback dialog; empty when skipped. */
    public static String getComment() {
        return comment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        setCancelable(false);
        View content = getLayoutInflater().inflate(R.layout.dialog_negative_feedback_comment, null);
        EditText text = content.findViewById(R.id.negative_feedback_comment);
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.negative_feedback_dialog_title)
                .setView(content)
                .setPositiveButton(R.string.negative_feedback_dialog_send, (dialog, which) -> finish(text.getText().toString()))
                .setNegativeButton(R.string.negative_feedback_dialog_skip, (dialog, which) -> finish(""))
                .create();
    }

    private void finish(String text) {
        comment = text;
        if (onDone != null) {
            onDone.run();
        }
    }
}
