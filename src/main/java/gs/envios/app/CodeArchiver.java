/*
 * Changes a code's archived state or deletes codes after a confirmation dialog, then offers an
 * undo through a snackbar. archive flips a single code's flag and goes through archiveCodes, which
 * confirms only when archiving and then calls applyArchive to write each id through the code
 * store. deleteCodes loads each record before deleting it so the undo action can insert copies
 * again. getAgeDays and the color methods turn tracking timestamps into an age in days and pick
 * red once that age passes the threshold setting.
 */
package gs.envios.app;

import android.content.Context;
import android.content.DialogInterface;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import gs.envios.app.db.CodeDao;
import gs.envios.app.db.TrackDataStore;
import gs.envios.app.model.Code;
import gs.envios.app.ww.R;
import gs.util.CompareUtils;

import java.util.Date;

/** Archives, unarchives and deletes code records. */
@Singleton
public final class CodeArchiver {
    private final Context context;
    private final CodeDao codeStore;
    private final TrackDataStore timestamps;
    /**
     * Resolved once in the constructor; as a singleton this happens once per injector.
     */
    private final int primaryColor, redColor;

    @Inject
    public CodeArchiver(Context context, CodeDao codeStore, TrackDataStore timestamps) {
        this.context = context;
        this.codeStore = codeStore;
        this.timestamps = timestamps;

        primaryColor = context.getResources().getColor(R.color.primary);
        redColor = context.getResources().getColor(R.color.red);
    }

    /** Archives/unarchives a code. */
    public void archive(final Fragment fragment, final Code code, final Runnable callback) {
        // The target state is the opposite of the current one, so an archived code is unarchived
        // and never goes through the confirmation dialog.
        boolean archived = !code.archived;

        archiveCodes(fragment, archived, callback, code.getName(), code.id);
    }

    /** Archives one or more codes, asking for confirmation first, or unarchives them. */
    public void archiveCodes(final Fragment fragment, final boolean archived, final Runnable callback, final String service, final long ... ids) {
        // Only archiving asks first; unarchiving is applied at once, and the dialog title uses
        // ids.length for its plural form.
        if (archived) {
            new AlertDialog.Builder(fragment.getContext())
                    .setTitle(fragment.getResources().getQuantityString(R.plurals.codes_archive_confirm_title,ids.length))
                    .setMessage(R.string.codes_archive_confirm_message)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface di, int i) {
                            applyArchive(fragment, true, callback, service, ids);
                        }
                    })
                    .setNegativeButton(android.R.string.no, null)
                    .show();
        } else {
            applyArchive(fragment, false, callback, service, ids);
        }
    }

    private void applyArchive(final Fragment fragment, final boolean archived, final Runnable callback, final String service, final long... ids) {
        boolean changed = false;
        for (long id : ids) {
            // Uses |= rather than || so every id is updated even after one reports a change. The
            // callback and snackbar appear only if at least one setArchived call returned true.
            changed |= codeStore.setArchived(id, archived);
        }
        // The snackbar stays until dismissed; its undo restores the opposite flag for every id but
        // does not run the callback again.
        if (changed) {
            if (callback != null) {
                callback.run();
            }

            // ids.length picks the plural form and is also a format argument after the service
            // name.
            Snackbar.make(fragment.getView(), fragment.getResources().getQuantityString(R.plurals.codes_archive_confirm_toast, ids.length, service, ids.length), Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.undo, new View.OnClickListener() {
                        @Override public void onClick(View view) {
                            for (long id : ids) {
                                codeStore.setArchived(id, !archived);
                            }
                        }
                    })
                    .show();
        }
    }

    /** Deletes one or more codes. */
    public void deleteCodes(final Fragment fragment, final long ... ids) {
        // Nothing is deleted unless the user confirms in this dialog.
        new AlertDialog.Builder(fragment.getContext())
                .setMessage(fragment.getResources().getQuantityString(R.plurals.codes_delete_confirm,ids.length))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int i) {
                        // Each record is read before it is deleted so the undo action still has
                        // its fields; the message uses the first record's name, so at least one id
                        // is expected.
                        Code[] codes = new Code[ids.length];
                        for (int i1 = 0; i1 < codes.length; i1++) {
                            long id = ids[i1];
                            codes[i1] = codeStore.findById(id);
                            codeStore.delete(id);
                        }

                        View container = fragment.getActivity().findViewById(R.id.snackbarContainer);
                        final String message = fragment.getResources().getQuantityString(R.plurals.codes_delete_confirm_toast, codes.length, codes[0].getName(), codes.length);
                        Snackbar.make(container, message, Snackbar.LENGTH_INDEFINITE)
                                .setAction(R.string.undo, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        for (Code code : codes) {
                                            // Undo inserts each saved record again with its name,
                                            // code, extras, service, archived flag, position,
                                            // notes and original created and updated times.
                                            codeStore.insert(-1L, code.name, code.code, code.codeExtras, code.service, code.archived, code.position, code.notes, code.created.getTime(), code.updated.getTime());
                                        }
                                    }
                                })
                                .show();
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .show();
    }

    /**
     * Returns the age of a code in days, or null if it has no tracking date. For finalized codes
     * the age is measured up to their end date, if known.
     */
    public Integer getAgeDays(Code code) {
        Date lastTracked = timestamps.getLastTracked(code.id),
                created = timestamps.getCreated(code.id);

        // Without a last tracked date the age is null; otherwise days are counted from now, or
        // from the stored created time when the code is finalized and that time is known, to the
        // last tracked time.
        return lastTracked != null ? CompareUtils.daysBetween(
                code.finalized && created != null ? created.getTime() : System.currentTimeMillis(),
                lastTracked.getTime()) : null;
    }

    /** Returns the age color chosen for days elapsed since a code was last tracked. */
    public int getAgeColor(Integer ageDays) {
        // Same as resolveAgeColor with the primary color as the color for ages that are not
        // delayed.
        return resolveAgeColor(ageDays, primaryColor);
    }

    /** Returns the delayed color if the age is past the configured threshold, the given color otherwise. */
    public int resolveAgeColor(Integer ageDays, int normalColor) {
        // The threshold is read from the settings on each call: with a threshold of 7, an age of 8
        // gives red, 7 gives the normal color, and a null age also gives the normal color.
        return ageDays != null && ageDays > ConfigActivity.getAgeDelayedThreshold(context) ?
                redColor : normalColor;
    }
}
