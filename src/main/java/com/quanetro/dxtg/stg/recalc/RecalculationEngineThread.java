/*
 * Runs a RecalculationEngine in the background. Each request for chain generation, full
 * recalculation or recalculation from one cell waits for the previous worker thread to end, then
 * starts a fresh RecalcTask. This object is the engine's status callback, so progress reports and
 * exceptions pass through it to the caller's callback, and a pending stop can be signalled by
 * answering true to a progress report. Chain-editing and query methods call the engine directly on
 * the caller's thread. The public methods are synchronized on this object, except the two callback
 * methods.
 */
package com.quanetro.dxtg.stg.recalc;

import com.quanetro.dxtg.stg.SheetToGoModel;
import com.quanetro.dxtg.stg.stgfile.Cell;

public class RecalculationEngineThread implements RecalcStatusCallback
{
    private RecalculationEngine mRecalcEngine            = null;
    private RecalcStatusCallback mCallback               = null;
    private RecalcTask mRecalcTask                       = null;
    /**
     * Set only during stopCurrentTask. While it is true, updateRecalcStatus reports true to the
     * engine, which by the callback contract asks it to stop.
     */
    private boolean mStop                                = false;
    /**
     * Once stopAcceptingTasks clears this flag, nothing here sets it again, so every later request
     * method does nothing.
     */
    private boolean mAcceptTasks                         = true;

    public RecalculationEngineThread(SheetToGoModel book, RecalcStatusCallback callback)
    {
        mCallback = callback;
        // This object, not the caller's callback, is handed to the engine, so progress and
        // exceptions pass through updateRecalcStatus and passException below.
        mRecalcEngine = new RecalculationEngine(book, this);
    }

    public synchronized void generateDepChain()
    {
        if (mAcceptTasks)
        {
            // Waits for any previous task thread to finish, so at most one task thread from this
            // object runs at a time and a Thread is never restarted. The caller blocks meanwhile
            // while holding this object's lock.
            joinExistingTask();
            mRecalcTask = new RecalcTask(mRecalcEngine, this);
            mRecalcTask.generateDepChain();
            mRecalcTask.recalcAll();    // generating the dependency chain
                                        // also triggers a full recalculation
            mRecalcTask.start();
        }
    }

    public synchronized void recalcAll()
    {
        if (mAcceptTasks)
        {
            joinExistingTask();
            mRecalcTask = new RecalcTask(mRecalcEngine, this);
            mRecalcTask.recalcAll();
            mRecalcTask.start();
        }
    }

    public synchronized void recalculate(int sheetIdx, int rowIdx, int colIdx)
    {
        if (mAcceptTasks)
        {
            joinExistingTask();
            mRecalcTask = new RecalcTask(mRecalcEngine, this);
            // The flags are set before start, so the new thread sees them when run begins.
            mRecalcTask.recalculate(sheetIdx, rowIdx, colIdx);
            mRecalcTask.start();
        }
    }

    public synchronized boolean isGeneratingCalcChain()
    {
        // True from the request until the task finishes that stage or fails.
        return (mRecalcTask != null   &&
                mRecalcTask.isGeneratingCalcChain());
    }

    public synchronized boolean isRecalculating()
    {
        return (mRecalcTask != null   &&
                mRecalcTask.isRecalculating());
    }

    public synchronized void removeCellFromChain(Cell cell)
    {
        mRecalcEngine.removeCellFromChain(cell);
    }

    public synchronized void linkCellToFirstParent(Cell cell)
    {
        mRecalcEngine.linkToFirstParentCell( cell );
    }

    public synchronized int checkForCircularReference(Cell cell)
    {
        return mRecalcEngine.checkForCircularReference( cell );
    }

    public synchronized void insertCellIntoChain( Cell cell )
    {
        mRecalcEngine.insertCellIntoChain( cell );
    }

    /**
     * Runs chain generation on the calling thread without starting a task, so a
     * CircularReferenceException reaches the caller instead of going to passException.
     */
    public synchronized void generateDepChainAndWait()
        throws CircularReferenceException
    {
        mRecalcEngine.calculateDependencyChain( true );
    }

    public synchronized boolean doesCellTriggerFullRecalc( int sheetIdx, int rowIdx, int colIdx )
    {
        return mRecalcEngine.doesCellTriggerFullRecalc( sheetIdx, rowIdx, colIdx );
    }

    public synchronized int getCalcChainSize()
    {
        return mRecalcEngine.getCalcChainSize();
    }

    /**
     * Returns true only if a task thread was still alive. The loop repeats join because join can
     * end early on interruption, and that exception is ignored. mStop is cleared afterwards so the
     * next task is not stopped at once.
     */
    public synchronized boolean stopCurrentTask()
    {
        boolean stoppedTask = false;
        if (mRecalcTask != null)
        {
            while(mRecalcTask.isAlive())
            {
                stoppedTask = true;
                mStop = true;
                try
                {
                    mRecalcTask.join();
                }
                catch(Exception e)
                {}
            }
            mRecalcTask = null;
        }
        mStop = false;
        return stoppedTask;
    }

    public synchronized void stopAcceptingTasks()
    {
        mAcceptTasks = false;
        if (mRecalcTask != null)
        {
            mRecalcTask.stopAcceptingTasks();
        }
    }

    /**
     * Private helper method for waiting for a Thread to finish.
     */
    private void joinExistingTask()
    {
        if(mRecalcTask != null)
        {
            while(mRecalcTask.isAlive())
            {
                try
                {
                    mRecalcTask.join();
                }
                catch(Exception e)
                {}
            }
            mRecalcTask = null;
        }
    }

    /**
     * Not synchronized: the task thread calls this and updateRecalcStatus while another thread may
     * hold this object's lock inside join. If these methods were synchronized, the task would
     * block and join would never return.
     */
    @Override
    public void passException( Throwable e )
    {
        mCallback.passException( e );
    }

    @Override
    public boolean updateRecalcStatus( int status, float percentComplete )
    {
        // Reports true while a stop is pending, without consulting the outer callback; otherwise
        // the outer callback decides.
        return mStop || mCallback.updateRecalcStatus( status, percentComplete );
    }

    /**
     * One-shot worker thread: the request methods set flags before start, then run performs chain
     * generation first and recalculation second.
     */
    private static final class RecalcTask extends Thread
    {
        private RecalculationEngine mRecalcEngine       = null;
        private RecalcStatusCallback mCallback          = null;
        private volatile boolean mGenerateCalcChain     = false;
        private volatile boolean mRecalculate           = false;
        /**
         * Chooses recalculation from the stored cell position over recalcAll.
         */
        private boolean mRecalcFromCell                 = false;
        private int mSheetIdx                           = 0;
        private int mRowIdx                             = 0;
        private int mColIdx                             = 0;
        /**
         * Checked only once, when run begins. Clearing it after that point does not interrupt work
         * already under way.
         */
        private boolean mAcceptTask                     = true;

        public RecalcTask(RecalculationEngine engine, RecalcStatusCallback callback)
        {
            mRecalcEngine = engine;
            mCallback = callback;
        }

        public synchronized void stopAcceptingTasks()
        {
            mAcceptTask = false;
        }

        public synchronized void generateDepChain()
        {
            mGenerateCalcChain = true;
        }

        public synchronized void recalcAll()
        {
            mRecalculate = true;
            mRecalcFromCell = false;
        }

        public synchronized void recalculate( int sheetIdx, int rowIdx, int colIdx )
        {
            mRecalculate = true;
            mRecalcFromCell = true;
            mSheetIdx = sheetIdx;
            mRowIdx = rowIdx;
            mColIdx = colIdx;
        }

        public boolean isGeneratingCalcChain()
        {
            return mGenerateCalcChain;
        }

        public boolean isRecalculating()
        {
            return mRecalculate;
        }

        @Override
        public void run()
        {
            try
            {
                if ( mAcceptTask )
                {
                    if (mGenerateCalcChain)
                    {
                        mRecalcEngine.calculateDependencyChain( false );
                        // Each flag is cleared after its stage, so isGeneratingCalcChain and
                        // isRecalculating turn false as each stage ends.
                        mGenerateCalcChain = false;
                    }
                    if (mRecalculate)
                    {
                        if ( mRecalcFromCell )
                        {
                            mRecalcEngine.recalc(mSheetIdx, mRowIdx, mColIdx );
                        }
                        else
                        {
                            mRecalcEngine.recalcAll();
                        }
                        mRecalculate = false;
                    }
                }
            }
            catch ( Throwable t )
            {
                // Any failure goes to the callback and both flags are cleared, so the status
                // queries report idle even if a stage was skipped.
                mCallback.passException( t );
                mGenerateCalcChain = false;
                mRecalculate = false;
            }
        }
    }
}
