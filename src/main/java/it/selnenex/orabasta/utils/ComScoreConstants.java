/*
 * Holds string labels for buttons and screens, each shaped as Complaint, then a view name, then
 * usually an element within that view, joined by dots.
 */
package it.selnenex.orabasta.utils;

public final class ComScoreConstants {

	/**
	 * The fields are public and static but not final, so reassigning one changes the label that
	 * every later reader sees.
	 */
	public static String NEW_COMPLAINT		= "Complaint.HomeView.NewComplaintButton";
	public static String CREATE_COMPLAINT	= "Complaint.HomeView.NewComplaint.SubmitButton";
	
	public static String ALL_COMPLAINTS 	= "Complaint.HomeView.AllComplaintsButton";
	public static String MY_ACTIVITIES 		= "Complaint.HomeView.MyActivitiesButton";
	public static String LAWYERS			= "Complaint.HomeView.50LawyersButton";
	public static String FIRST_HELP			= "Complaint.HomeView.GetHelpButton";
	public static String OUR_ACTIONS		= "Complaint.HomeView.MainActionButton";
	
	public static String GET_HELP_VIEW		= "Complaint.HomeView.GetHelpView";
	public static String CALL_50_LAWYERS	= "Complaint.50LawyersView.CallButton";
	public static String FIRST_HELP_BANNER	= "Complaint.GetHelpTextView.PromoBanner";
	
	public static String ACTION_REPORT		= "Complaint.MainActionView.ReportButton";
	public static String ACTION_PROPOSAL	= "Complaint.MainActionView.ProposalButton";
	
	/**
	 * These two labels have no element part, so they name a whole view rather than a control
	 * inside it.
	 */
	public static String MAIN_REPORT_VIEW	= "Complaint.MainReportView";
	public static String MAIN_PROPOSAL_VIEW	= "Complaint.MainProposalView";
	public static String SUPPORT_PROPOSAL	= "Complaint.MainProposalView.SupportButton";
	
	/**
	 * Two share labels: the first for the details view of a report, the second for the details of
	 * one's own complaint.
	 */
	public static String FACEBOOK_ACTION	= "Complaint.ReportDetailsView.ShareOnFacebookButton";
	public static String FACEBOOK_COMPLAINT	= "Complaint.MyComplaintDetailsView.ActionShareButton";
	
	/**
	 * These two mark the end of onboarding: submitting registration and the start button on the
	 * final slide.
	 */
	public static String CREATE_ACCOUNT		= "Complaint.RegistrationView.SubmitButton";
	public static String USE_APP			= "Complaint.SlideFinalView.StartButton";
	
	public static String SUPPORT_COMPLAINT	= "Complaint.ComplaintDetailView.Support";
	public static String COMMENT_COMPLAINT	= "Complaint.ComplaintDetailViewKeyboard.Postbutton";
	
	
}
