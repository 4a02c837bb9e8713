/*
 * Decides when to ask the user for an app rating and runs the question dialogs, keeping every
 * counter, date and answer in PreferenceTool so they survive restarts. appStart must be called
 * once per launch: it counts starts, records the first start time and installs a crash counter.
 * shouldShowAskForReview combines three gates: enough starts after crash penalties, enough time
 * since the first start or the last ask, and the answers given so far. askForReview then records
 * the ask and shows either the "do you like" question or the rating question, and the answers it
 * stores feed back into later gates.
 */
package com.eltelio.dopravnisituace.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import com.eltelio.dopravnisituace.R;
import com.eltelio.dopravnisituace.utils.Constants;
import com.eltelio.dopravnisituace.utils.Utils;

public class AskForReviewManager {

    /**
     * Keys in the shared preferences; both answer keys hold 0 for unanswered, 1 for Yes and 2 for
     * No, the values the dialog buttons store.
     */
    private static final String APP_STARTS_KEY = "appStartsKeyValue";
    private static final String APP_CRASHES_KEY = "appCrashesKey";
    private static final String FIRST_START_DATE_KEY = "firstStartKey";
    private static final String ASKED_FOR_REVIEW_TIMES_KEY = "askedForReviewTimesKey";
    private static final String ANSWER_ON_FIRST_QUESTION_KEY = "answerOnFirstQuestion";
    private static final String ANSWER_ON_SECOND_QUESTION_KEY = "answerOnSecondQuestion";
    private static final String LAST_ASK_DATE_KEY = "lastAskDateKey";

    /**
     * Thresholds for the start gate: an ask needs 7 starts, plus 10 more for each earlier ask and
     * 5 more for each counted crash; MAX_ASKS_FOR_REVIEW stops asking entirely after 4 asks.
     */
    private static final int AT_LEAST_STARTS = 7;
    private static final int CRASH_PENALIZATION_STARTS = 5;
    private static final int REPEAT_ASK_AFTER_STARTS = 10;
    private static final int AT_LEAST_DAYS_AFTER_START = 2;
    private static final int REPEAT_ASK_AFTER_DAYS = 1;
    private static final int MAX_ASKS_FOR_REVIEW = 4;




    /**
     * Lazily created single instance, so the crash handler reference below is held once per
     * process.
     */
    private static AskForReviewManager _instance;

    private AskForReviewManager()
    {
    }
    public static AskForReviewManager getAskForReviewManager()
    {
        if(_instance == null)
        {
            _instance = new AskForReviewManager();
        }
        return _instance;
    }

    /**
     * The first start time is written only while the stored count is still 0, i.e. before the
     * first increment, so later launches never move it.
     */
    public void appStart()
    {
        int appStarts = getAppStarts();
        if(appStarts == 0)
        {
            setFirstStartDate(System.currentTimeMillis());
        }
        appStarts++;
        setAppStarts(appStarts);

        registrCrashCatcher();
    }

    /**
     * All three gates must pass; && stops at the first failing one.
     */
    public boolean shouldShowAskForReview()
    {
        return (isEnoughtStartsForAsk() && isEnoughtTimeForAsk() && shouldShowBasedOnAnswers());
    }

    /**
     * The ask counter and date are updated before any dialog appears, so an ask counts even if the
     * user leaves without answering; when the first answer is 2 no dialog is shown but the ask is
     * still counted.
     */
    public void askForReview(final Activity activity)
    {
        setAskedForReviewTimes(getAskedForReviewTimes() + 1);
        setLastAskDate(System.currentTimeMillis());
        if(getAnswerOnFirstQuestion() == 0)
        {
            showFirstQuestionDialog(activity);
            return;
        }
        else if(getAnswerOnFirstQuestion() == 1)
        {
            showAskForReviewDialog(activity);
            return;
        }
    }

    /**
     * Yes leads on to the rating dialog and No to the feedback dialog; both answers are stored as
     * the first answer, and the dialog cannot be dismissed without a button.
     */
    private void showFirstQuestionDialog(final Activity activity)
    {
        String title =  activity.getString(R.string.do_you_like) + " " + activity.getString(R.string.app_name) + "?";
        new AlertDialog.Builder(activity)
                .setCustomTitle(getCustomDialogTitle(title, activity))
                .setInverseBackgroundForced(true)
                .setPositiveButton(activity.getString(R.string.dialog_Yes), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        showAskForReviewDialog(activity);
                        setAnswerOnFirstQuestion(1);
                    }
                })
                .setNegativeButton(activity.getString(R.string.dialog_No), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        showAskForFeedbackDialog(activity);
                        setAnswerOnFirstQuestion(2);
                    }
                })
                .setCancelable(false)
                .create()
                .show();

    }

    /**
     * Only a Yes opens the store rating through Utils.launchRateApp; a No stores 2, which leaves
     * the answer gate open for a later ask.
     */
    private void showAskForReviewDialog(final Activity activity)
    {
        String title =  activity.getString(R.string.will_you_rate) + " " + activity.getString(R.string.app_name) + "?";
        new AlertDialog.Builder(activity)
                .setCustomTitle(getCustomDialogTitle(title, activity))
                .setInverseBackgroundForced(true)
                .setPositiveButton(activity.getString(R.string.dialog_Yes), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        setAnswerOnSecondQuestion(1);
                        Utils.launchRateApp(activity);
                    }
                })
                .setNegativeButton(activity.getString(R.string.dialog_No), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        setAnswerOnSecondQuestion(2);
                    }
                })
                .setCancelable(false)
                .create()
                .show();
    }

    private TextView getCustomDialogTitle(String title, final Activity activity)
    {
        TextView titleTextView = (TextView) activity.getLayoutInflater().inflate(R.layout.ui_dialog_title_text_view, null);
        titleTextView.setText(title);
        return titleTextView;
    }

    /**
     * Stores into the same second-answer key as the rating dialog, but after a first answer of 2
     * the answer gate stays closed whatever is stored here.
     */
    private void showAskForFeedbackDialog(final Activity activity)
    {
        new AlertDialog.Builder(activity)
                .setCustomTitle(getCustomDialogTitle(activity.getString(R.string.have_a_moment_for_feedback), activity))
                .setInverseBackgroundForced(true)
                .setPositiveButton(activity.getString(R.string.dialog_Yes), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        setAnswerOnSecondQuestion(1);
                        String subject = activity.getString(R.string.mail_subject) + " " + activity.getString(R.string.app_name);

                        Utils.startMail(activity,activity.getString(R.string.support_email), subject, "");
                    }
                })
                .setNegativeButton(activity.getString(R.string.dialog_No), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        setAnswerOnSecondQuestion(2);
                    }
                })
                .setCancelable(false)
                .create()
                .show();
    }

    private boolean isEnoughtStartsForAsk()
    {
        int askedForReviewTimes = getAskedForReviewTimes();
        if(askedForReviewTimes >= MAX_ASKS_FOR_REVIEW)
        {
            return false;
        }
        // Worked example: after 1 ask and 2 counted crashes the threshold is 1*10 + 7 + 2*5 = 27,
        // so the gate opens from the 27th start.
        if((askedForReviewTimes * REPEAT_ASK_AFTER_STARTS + AT_LEAST_STARTS + getAppCrashes() * CRASH_PENALIZATION_STARTS) <= getAppStarts())
        {
            return true;
        }

        return false;
    }

    /**
     * Before any ask the wait is counted from the first start; after that only from the last ask.
     * Both comparisons are strict, so exactly reaching the boundary is not enough.
     */
    private boolean isEnoughtTimeForAsk()
    {
        long currentDate = System.currentTimeMillis();
        if(getLastAskDate() == 0)
        {
            if(currentDate > (getFirstStartDate() + AT_LEAST_DAYS_AFTER_START * Constants.DAY_IN_MILISECONDS))
            {
                return true;
            }
            return false;
        }
        if(currentDate > (getLastAskDate() + REPEAT_ASK_AFTER_DAYS * Constants.DAY_IN_MILISECONDS))
        {
            return true;
        }
        return false;
    }

    public boolean willAskOnReviewBasedOnAnswers()
    {
        return shouldShowBasedOnAnswers();
    }

    /**
     * Open when the first question is unanswered, or when the user liked the app but has not yet
     * agreed to rate it; a No to the first question closes the gate for good.
     */
    private boolean shouldShowBasedOnAnswers()
    {
        if(getAnswerOnFirstQuestion() == 0)
        {
            return true;
        }
        if(getAnswerOnFirstQuestion() == 1 && (getAnswerOnSecondQuestion() == 0 || getAnswerOnSecondQuestion() == 2))
        {
            return true;
        }
        return false;
    }

    /**
     * Previous default handler; once it is stored as non-null, later appStart calls skip
     * installing the handler again.
     */
    Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler = null;
    // counts crashes, then hands them on to the previous default handler
    private void registrCrashCatcher()
    {
        if(defaultUncaughtExceptionHandler == null)
        {
            defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();

            // Each uncaught exception raises the persisted crash count, which delays the next ask
            // by 5 starts, then passes the exception to the handler that was in place before.
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
            {
                @Override
                public void uncaughtException(Thread t, Throwable e)
                {
                    setAppCrashes(getAppCrashes() + 1);
                    defaultUncaughtExceptionHandler.uncaughtException(t,e);
                }
            });
        }
    }

    private void setAppStarts(int appStarts)
    {
        PreferenceTool.getInstance().storeInt(APP_STARTS_KEY, appStarts);
    }

    public static int getAppStarts()
    {
        return PreferenceTool.getInstance().getInt(APP_STARTS_KEY, 0);
    }

    private void setAppCrashes(int appCrashes)
    {
        PreferenceTool.getInstance().storeInt(APP_CRASHES_KEY, appCrashes);
    }

    private int getAppCrashes()
    {
        return PreferenceTool.getInstance().getInt(APP_CRASHES_KEY, 0);
    }

    private void setFirstStartDate(long firstStartDate)
    {
        PreferenceTool.getInstance().storeLong(FIRST_START_DATE_KEY, firstStartDate);
    }

    public static long getFirstStartDate()
    {
        return PreferenceTool.getInstance().prefs.getLong(FIRST_START_DATE_KEY, 0L);
    }

    private void setAskedForReviewTimes(int times)
    {
        PreferenceTool.getInstance().storeInt(ASKED_FOR_REVIEW_TIMES_KEY, times);
    }

    private int getAskedForReviewTimes()
    {
        return PreferenceTool.getInstance().getInt(ASKED_FOR_REVIEW_TIMES_KEY, 0);
    }

    private void setAnswerOnFirstQuestion(int answer)
    {
        PreferenceTool.getInstance().storeInt(ANSWER_ON_FIRST_QUESTION_KEY, answer);
    }

    private int getAnswerOnFirstQuestion()
    {
        return PreferenceTool.getInstance().getInt(ANSWER_ON_FIRST_QUESTION_KEY, 0);
    }

    private void setAnswerOnSecondQuestion(int answer)
    {
        PreferenceTool.getInstance().storeInt(ANSWER_ON_SECOND_QUESTION_KEY, answer);
    }

    private int getAnswerOnSecondQuestion()
    {
        return PreferenceTool.getInstance().getInt(ANSWER_ON_SECOND_QUESTION_KEY, 0);
    }

    private void setLastAskDate(long lastAskDate)
    {
        PreferenceTool.getInstance().storeLong(LAST_ASK_DATE_KEY, lastAskDate);
    }

    private long getLastAskDate()
    {
        return PreferenceTool.getInstance().prefs.getLong(LAST_ASK_DATE_KEY, 0L);
    }
}
