/*
 * Runs CodeDao.savePositions on a background thread with the first long array given to execute,
 * and returns the integer that call produces as the task result.
 */
package gs.envios.app.background;

import android.content.Context;

import com.google.inject.Inject;

import gs.envios.app.base.BaseAsyncTask;
import gs.envios.app.db.CodeDao;

public class CodeCountTask extends BaseAsyncTask<long[], Void, Integer>
{
    @Inject
    private CodeDao repository;

    public CodeCountTask(Context context)
    {
        super(context);
    }

    @Override
    protected Integer doInBackground(long[]... params)
    {
        return countCodes(params);
    }

    protected Integer countCodes(long[]... params)
    {
        // Only params[0] is read, so any further arrays passed to execute are ignored.
        return repository.savePositions(params[0]);
    }
}
