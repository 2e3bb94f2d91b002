/* Stand-in for Pollfish's listener (survey network): the survey's events. */
package com.pollfish;

public interface PollfishListener {
	void onSurveyReceived(boolean playfulSurvey, int surveyPrice);

	void onSurveyNotAvailable();

	void onUserNotEligible();

	void onOpened();

	void onClosed();

	void onSurveyCompleted(boolean playfulSurvey, int surveyPrice);
}
