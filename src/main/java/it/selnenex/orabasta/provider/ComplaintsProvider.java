/*
 * Keeps a local SQLite copy of complaints, comments, defendants, defendant categories, subjects,
 * action proposals and reports, the signed-in user, first-help pages and legal texts, and serves
 * it through content URIs. A static UriMatcher turns each URI pattern into an int code. The
 * insert, query, update, delete and getType methods switch on that code to choose a table and
 * build SQL, taking row rids from the path segments. onCreate must open the database through the
 * inner helper before any other call, because all of them share the db field. The helper creates
 * the tables on first use and drops and rebuilds all of them on any version change. query first
 * reads the user row, and its rid decides whether per-user filters apply and whether opened
 * proposals and reports are marked as viewed.
 */
package it.selnenex.orabasta.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;

import it.selnenex.orabasta.R;
import it.selnenex.orabasta.rest.AsyncRequest;
import it.selnenex.orabasta.rest.GET_First_help;

public class ComplaintsProvider extends ContentProvider {
	
	/**
	 * Log tag used by onCreate and by the helper's onUpgrade.
	 */
	private static String CATTAG = ComplaintsProvider.class.getSimpleName();
	
	// content provider URI
	
	private static final String PROVIDER_NAME = "it.selnenex.orabasta";
	
	// URI matcher
	
	private static final int COMPLAINTS = 101;
	private static final int COMPLAINT = 102;
	private static final int COMMENTS = 103;
	private static final int COMMENT = 104;
	
	/**
	 * Codes are grouped by hundreds per resource family. Each must stay unique because the switch
	 * statements below use them as case labels.
	 */
	private static final int DEFENDANTS = 200;
	private static final int DEFENDANTS_NAME_START = 201;
	private static final int DEFENDANT = 202;
	
	private static final int DEFENDANT_CATEGORIES = 300;
	private static final int DEFENDANT_CATEGORIES_HELP = 301;
	private static final int DEFENDANT_CATEGORY = 302;
	private static final int SUBJECTS = 303;
	private static final int SUBJECTS_HELP = 304;
	private static final int SUBJECT = 305;
	
	private static final int ACTION_PROPOSALS = 400;
	private static final int ACTION_PROPOSAL = 401;
	
	private static final int ACTION_REPORTS = 402;
	private static final int ACTION_REPORT = 403;
	
	private static final int USER = 500;
	private static final int USER_NOTIFICATIONS = 501;
	
	/**
	 * insert handles the plain FIRST_HELP code, while query reads help only through FIRST_HELP_R,
	 * which also carries the category and subject rids.
	 */
	private static final int FIRST_HELP = 601;
	private static final int FIRST_HELP_R = 602;
	private static final int DEMO_PAGES = 603;
	private static final int PRIVACY = 604;
	private static final int USER_TERMS = 605;
	private static final int LAWYERS_DATA = 606;
	
	
	
	/**
	 * The root is NO_MATCH, so a URI that fits no pattern yields -1 and falls to the default
	 * branch of every switch.
	 */
	private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	
	static {
		uriMatcher.addURI(PROVIDER_NAME, "complaints", COMPLAINTS);
		uriMatcher.addURI(PROVIDER_NAME, "complaints/#", COMPLAINT);
		
		uriMatcher.addURI(PROVIDER_NAME, "complaints/#/comments", COMMENTS);
		uriMatcher.addURI(PROVIDER_NAME, "complaints/#/comments/#", COMMENT);
		
		uriMatcher.addURI(PROVIDER_NAME, "defendants", DEFENDANTS);
		// The # wildcard matches only digit segments, so the literal segment name_start can't be
		// taken for a defendant rid. The same holds for the help segments below.
		uriMatcher.addURI(PROVIDER_NAME, "defendants/name_start", DEFENDANTS_NAME_START);
		uriMatcher.addURI(PROVIDER_NAME, "defendants/#", DEFENDANT);
	
		uriMatcher.addURI(PROVIDER_NAME, "defendant_categories", DEFENDANT_CATEGORIES);
		uriMatcher.addURI(PROVIDER_NAME, "defendant_categories/help", DEFENDANT_CATEGORIES_HELP);
		uriMatcher.addURI(PROVIDER_NAME, "defendant_categories/#", DEFENDANT_CATEGORY);
		uriMatcher.addURI(PROVIDER_NAME, "defendant_categories/#/subjects", SUBJECTS);
		uriMatcher.addURI(PROVIDER_NAME, "defendant_categories/#/subjects/help", SUBJECTS_HELP);
		uriMatcher.addURI(PROVIDER_NAME, "defendant_categories/#/subjects/#", SUBJECT);
		
		uriMatcher.addURI(PROVIDER_NAME, "action_proposals", ACTION_PROPOSALS);
		uriMatcher.addURI(PROVIDER_NAME, "action_proposals/#", ACTION_PROPOSAL);
	
		uriMatcher.addURI(PROVIDER_NAME, "action_reports", ACTION_REPORTS);
		uriMatcher.addURI(PROVIDER_NAME, "action_reports/#", ACTION_REPORT);
		
		uriMatcher.addURI(PROVIDER_NAME, "user", USER);
		uriMatcher.addURI(PROVIDER_NAME, "user/notifications", USER_NOTIFICATIONS);
	
		uriMatcher.addURI(PROVIDER_NAME, "first_help", FIRST_HELP);
		// Segment 1 is the defendant category rid and segment 2 is the complaint subject rid, as
		// FIRST_HELP_R in query reads them.
		uriMatcher.addURI(PROVIDER_NAME, "first_help/#/#", FIRST_HELP_R);
		uriMatcher.addURI(PROVIDER_NAME, "demo_pages", DEMO_PAGES);
		uriMatcher.addURI(PROVIDER_NAME, "privacy", PRIVACY);
		uriMatcher.addURI(PROVIDER_NAME, "user_terms", USER_TERMS);
		uriMatcher.addURI(PROVIDER_NAME, "lawyers_data", LAWYERS_DATA);
	}	
	
	// tables
	
	private static final String TABLE_DEFENDANT_CATEGORIES = "DEFENDANT_CATEGORIES";
	/**
	 * The table name differs from the "subjects" word used in the URIs.
	 */
	private static final String TABLE_SUBJECTS = "VALID_PREDEFINED_SUBJECTS";
	private static final String TABLE_DEFENDANTS = "DEFENDANTS";
	private static final String TABLE_COMMENTS = "COMMENTS";
	private static final String TABLE_COMPLAINTS = "COMPLAINTS";
	private static final String TABLE_ACTION_PROPOSALS = "ACTION_PROPOSALS";
	private static final String TABLE_ACTION_REPORTS = "ACTION_REPORTS";
	private static final String TABLE_USER = "USER";
	private static final String TABLE_FIRST_HELP = "FIRST_HELP";
	private static final String TABLE_MISC = "MISC";
	
	// table fields
	
	public static final String FIELD_ID = "_id";
	
	/**
	 * Server-side id, separate from the local autoincrement _id. Item URIs such as complaints/12
	 * select rows by this column, not by _id.
	 */
	public static final String FIELD_RID = "rid";
	public static final String FIELD_DESCRIPTION = "description";
	public static final String FIELD_HTML = "html";
	public static final String FIELD_APP_VERSION = "app_version";
	public static final String FIELD_DATA_VERSION = "data_version";
	public static final String FIELD_TITLE = "title";
	public static final String FIELD_NAME = "name";
	public static final String FIELD_DELETED = "deleted";
	public static final String FIELD_HELP_AVAILABLE = "help_available";
	public static final String FIELD_ICON_URL = "icon_url";
	public static final String FIELD_DEFENDANT_CATEGORY_RID = "defendant_category_rid";
	public static final String FIELD_CATEGORY_RID = "category_rid";
	public static final String FIELD_AUTHOR_RID = "author_rid";
	public static final String FIELD_COMPLAINT_RID = "complaint_rid";
	public static final String FIELD_IP_ADDRESS = "ip_address";
	public static final String FIELD_CREATION_TIME = "creation_time";
	public static final String FIELD_LAST_MODIFIED_TIME = "last_modified_time";
	public static final String FIELD_UPDATED = "updated";
	public static final String FIELD_NUMBER_OF_COMMENTS = "number_of_comments";
	public static final String FIELD_NUMBER_OF_SUPPORTS = "number_of_supports";
	public static final String FIELD_DISTANCE = "distance";
	public static final String FIELD_DEFENDANT_NAME = "defendant_name";
	public static final String FIELD_DEFENDANT_RID = "defendant_rid";
	public static final String FIELD_LOCATION_DESCRIPTION = "location_description";
	public static final String FIELD_NICKNAME = "nickname";
	public static final String FIELD_FORUM_IMAGE = "forum_image";
	public static final String FIELD_PLAINTIFF_NICKNAME = "plaintiff_nickname";
	public static final String FIELD_PLAINTIFF_RID = "plaintiff_rid";
	public static final String FIELD_COMPLAINT_SUBJECT_RID = "complaint_subject_rid";
	public static final String FIELD_FREE_SUBJECT = "free_subject";
	public static final String FIELD_PLAINTIFF_IMAGE_URL = "plaintiff_image_url";
	public static final String FIELD_SUPPORTED_BY_CURRENT_USER = "supported_by_current_user";
	public static final String FIELD_RELEVANT_TO_CURRENT_USER = "relevant_to_current_user";
	public static final String FIELD_VIEWED_BY_USER = "viewed_by_user";
	public static final String FIELD_CONTENT = "content";
	public static final String FIELD_TYPE = "type";
	public static final String FIELD_EMAIL_ADDRESS = "email_address";
	
	public static final String FIELD_IS_NEW = "is_new";
	
	public static final String FIELD_AVAILABLE_FOR_NOTIFICATIONS = "available_for_notifications";
	public static final String FIELD_OAUTH_TOKEN = "oauth_token";
	public static final String FIELD_NB_NEW_ACTION_REPORTS = "nb_new_action_reports";
	public static final String FIELD_NB_NEW_ACTION_PROPOSALS = "nb_new_action_proposals";
	public static final String FIELD_NB_UPDATED_COMPLAINTS_YOU_SUPPORTED = "nb_updated_complaints_you_supported";
	public static final String FIELD_NB_UPDATED_COMPLAINTS_YOU_CREATED = "nb_updated_complaints_you_created";
	public static final String FIELD_LAST_ACCESS_TIMESTAMP = "last_access_timestamp";
	public static final String FIELD_PRIVACY = "privacy";
	public static final String FIELD_USER_TERMS = "user_terms";
	public static final String FIELD_LAWYERS_DATA = "lawyers_data";
	
	
	
	
	// table fields indices
	
	public static final int DEFENDANT_CATEGORIES_COL_ID = 0;
	/**
	 * Callers read cursors by these indices, and the queries use SELECT *, so each index must
	 * equal the column's position in the matching create statement. For example,
	 * DEFENDANT_CATEGORIES_COL_HELP is 5 because help_available is the sixth column, after _id,
	 * rid, name, deleted and icon_url. Reordering a create statement means renumbering here.
	 */
	public static final int DEFENDANT_CATEGORIES_COL_RID = 1;
	public static final int DEFENDANT_CATEGORIES_COL_NAME = 2;
	public static final int DEFENDANT_CATEGORIES_COL_DELETED = 3;
	public static final int DEFENDANT_CATEGORIES_COL_ICON_URL = 4;
	public static final int DEFENDANT_CATEGORIES_COL_HELP = 5;
	
	public static final int VALID_PREDEFINED_SUBJECTS_COL_ID = 0;
	public static final int VALID_PREDEFINED_SUBJECTS_COL_RID = 1;
	public static final int VALID_PREDEFINED_SUBJECTS_COL_NAME = 2;
	public static final int VALID_PREDEFINED_SUBJECTS_COL_DELETED = 3;
	public static final int VALID_PREDEFINED_SUBJECTS_COL_HELP = 4;
	public static final int VALID_PREDEFINED_SUBJECTS_COL_DEFENDANT_CATEGORY_RID = 5;
	
	public static final int COMMENTS_COL_ID = 0;
	public static final int COMMENTS_COL_RID = 1;
	public static final int COMMENTS_COL_DESCRIPTION = 2;
	public static final int COMMENTS_COL_COMPLAINT_RID = 3;
	public static final int COMMENTS_COL_IP_ADDRESS = 4;
	public static final int COMMENTS_COL_AUTHOR_RID = 5;
	public static final int COMMENTS_COL_NICKNAME = 6;
	public static final int COMMENTS_COL_FORUM_IMAGE = 7;
	public static final int COMMENTS_COL_CREATION_TIME = 8;
	
	public static final int COMPLAINTS_COL_ID = 0;
	public static final int COMPLAINTS_COL_RID = 1;
	public static final int COMPLAINTS_COL_CREATION_TIME = 2;
	public static final int COMPLAINTS_COL_LAST_MODIFIED_TIME = 3;
	public static final int COMPLAINTS_COL_DISTANCE = 4;
	public static final int COMPLAINTS_COL_UPDATED = 5;
	public static final int COMPLAINTS_COL_DELETED = 6;
	public static final int COMPLAINTS_COL_COMPLAINT_SUBJECT_RID = 7;
	public static final int COMPLAINTS_COL_FREE_SUBJECT = 8;
	public static final int COMPLAINTS_COL_DESCRIPTION = 9;
	public static final int COMPLAINTS_COL_DEFENDANT_RID = 10;
	public static final int COMPLAINTS_COL_DEFENDANT_NAME = 11;
	public static final int COMPLAINTS_COL_DEFENDANT_CATEGORY_RID = 12;
	public static final int COMPLAINTS_COL_LOCATION_DESCRIPTION = 13;
	public static final int COMPLAINTS_COL_PLAINTIFF_RID = 14;
	public static final int COMPLAINTS_COL_PLAINTIFF_NICKNAME = 15;
	public static final int COMPLAINTS_COL_PLAINTIFF_IMAGE_URL = 16;
	public static final int COMPLAINTS_COL_SUPPORTED_BY_CURRENT_USER = 17;
	public static final int COMPLAINTS_COL_RELEVANT_TO_CURRENT_USER = 18;
	public static final int COMPLAINTS_COL_NUMBER_OF_COMMENTS = 19;
	public static final int COMPLAINTS_COL_NUMBER_OF_SUPPORTS = 20;

	public static final int DEFENDANTS_COL_ID = 0;
	public static final int DEFENDANTS_COL_RID = 1;
	public static final int DEFENDANTS_COL_NAME = 2;
	public static final int DEFENDANTS_COL_CATEGORY = 3;
	public static final int DEFENDANTS_COL_TYPE = 4;
	
	public static final int ACTION_PROPOSALS_COL_ID = 0;
	public static final int ACTION_PROPOSALS_COL_RID = 1;
	public static final int ACTION_PROPOSALS_COL_CREATION_TIME = 2;
	public static final int ACTION_PROPOSALS_COL_TITLE = 3;
	public static final int ACTION_PROPOSALS_COL_CONTENT = 4;
	public static final int ACTION_PROPOSALS_COL_NUMBER_OF_SUPPORTS = 5;
	public static final int ACTION_PROPOSALS_COL_VIEWED_BY_USER = 6;
	public static final int ACTION_PROPOSALS_COL_SUPPORTED_BY_CURRENT_USER = 7;
	public static final int ACTION_PROPOSALS_COL_ICON_URL = 8;
	
	public static final int ACTION_PROPOSALS_COL_IS_NEW = 9;
	
	public static final int ACTION_PROPOSALS_COL_DELETED = 10;
	
	public static final int ACTION_REPORTS_COL_ID = 0;
	public static final int ACTION_REPORTS_COL_RID = 1;
	public static final int ACTION_REPORTS_COL_CREATION_TIME = 2;
	public static final int ACTION_REPORTS_COL_TITLE = 3;
	public static final int ACTION_REPORTS_COL_CONTENT = 4;
	public static final int ACTION_REPORTS_COL_VIEWED_BY_USER = 5;
	public static final int ACTION_REPORTS_COL_ICON_URL = 6;
	
	public static final int ACTION_REPORTS_COL_IS_NEW = 7;
	
	public static final int ACTION_REPORTS_COL_DELETED = 8;
	
	/**
	 * The USER table has no _id column, so rid sits at index 0. query reads the current user's rid
	 * from this index.
	 */
	public static final int USER_COL_RID = 0;
	public static final int USER_COL_EMAIL_ADDRESS = 1;
	public static final int USER_COL_NICKNAME = 2;
	public static final int USER_COL_OAUTH_TOKEN = 3;
	public static final int USER_COL_AVAILABLE_FOR_NOTIFICATIONS = 4;
	public static final int USER_COL_FORUM_IMAGE = 5;
	public static final int USER_COL_NB_NEW_ACTION_REPORTS = 6;
	public static final int USER_COL_NB_NEW_ACTION_PROPOSALS = 7;
	public static final int USER_COL_NB_UPDATED_COMPLAINTS_YOU_SUPPORTED = 8;
	public static final int USER_COL_NB_UPDATED_COMPLAINTS_YOU_CREATED = 9;
	public static final int USER_COL_LAST_ACCESS_TIMESTAMP = 10;
	
	public static final int SYSTEM_COL_APP_VERSION = 1;
	public static final int SYSTEM_COL_DATA_VERSION = 2;

	public static final int FIRST_HELP_COL_ID = 0;
	public static final int FIRST_HELP_COL_DEFENDANT_CATEGORY_RID = 1;
	public static final int FIRST_HELP_COL_COMPLAINT_SUBJECT_RID = 2;
	public static final int FIRST_HELP_COL_HTML = 3;
	
	/**
	 * The MISC create statement orders its columns user_terms, privacy, lawyers_data. That is why
	 * user_terms is 0 and privacy is 1, unlike the declaration order here.
	 */
	public static final int MISC_COL_PRIVACY = 1;
	public static final int MISC_COL_USER_TERMS = 0;
	public static final int MISC_COL_LAWYERS_DATA = 2;
	
	/**
	 * Both fields are set in onCreate. db serves every CRUD method, and context is handed to the
	 * first-help request started from query.
	 */
	private SQLiteDatabase db;
	private Context context;
	
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri _uri;
		long rowID;
		switch (uriMatcher.match(uri)) {
		case COMPLAINTS:
			rowID = db.insert(TABLE_COMPLAINTS, null, values);
			_uri = ContentUris.withAppendedId(uri, rowID);
			break;
		case COMMENTS:
			rowID = db.insert(TABLE_COMMENTS, null, values);
			_uri = ContentUris.withAppendedId(uri, rowID);
			break;
		case DEFENDANTS:
			rowID = db.insert(TABLE_DEFENDANTS, null, values);
			_uri = ContentUris.withAppendedId(uri, rowID);
			break;
		case DEFENDANT_CATEGORIES:
			rowID = db.insert(TABLE_DEFENDANT_CATEGORIES, null, values);
			_uri = ContentUris.withAppendedId(uri, rowID);
			break;
		case SUBJECTS:
			rowID = db.insert(TABLE_SUBJECTS, null, values);
			_uri = ContentUris.withAppendedId(uri, rowID);
			break;
		case ACTION_PROPOSALS:
			rowID = db.insert(TABLE_ACTION_PROPOSALS, null, values);
			_uri = ContentUris.withAppendedId(uri, rowID);
			break;
		case ACTION_REPORTS:
			rowID = db.insert(TABLE_ACTION_REPORTS, null, values);
			_uri = ContentUris.withAppendedId(uri, rowID);
			break;
		case USER:
			rowID = db.insert(TABLE_USER, null, values);
			_uri = ContentUris.withAppendedId(uri, rowID);
			break;
		// The notifications URI writes to the same single USER table as the plain user URI.
		case USER_NOTIFICATIONS:
			rowID = db.insert(TABLE_USER, null, values);
			_uri = ContentUris.withAppendedId(uri, rowID);
			break;
		case FIRST_HELP:
			rowID = db.insert(TABLE_FIRST_HELP, null, values);
			_uri = ContentUris.withAppendedId(uri, rowID);
			break;
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
		return _uri;
	}

	/**
	 * Builds raw SQL from the URI's query parameters and path segments. The selection,
	 * selectionArgs and sortOrder arguments are not consulted. Only the three list cases
	 * (complaints, action proposals, action reports) use the shared WHERE and paging. Every other
	 * case builds its own statement.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		
		String query;
		Cursor c = null;
		
		// Sort clauses chosen by sortingStrategy. Without parameters, lists are ordered newest
		// first by creation_time.
		String SORT_BY_DATE = "creation_time DESC";
		String SORT_BY_POPULARITY = "number_of_supports DESC";
		String SORT_BY_DISTANCE = "distance ASC";
		
		// Autoincrement ids start at 1, so this condition holds for every row. Its only purpose is
		// to let each optional filter be appended with " AND " without tracking whether it is the
		// first one.
		String WHERE = " WHERE " + FIELD_ID + " > 0";
		String WHERE_DISTANCE = null;
		String WHERE_CREATED_BY_CURRENT_USER = null;
		String WHERE_RELEVANT_TO_CURRENT_USER = null;
		String WHERE_COMPLAINT_SUBJECT = null;
		String WHERE_DEFENDANT_CATEGORY = null;
		String WHERE_DEFENDANT_NAME = null;
		
		String WHERE_NOT_VIEWED_BY_USER = null;
		
		String ORDER_BY = SORT_BY_DATE;
		
		boolean createdByCurrentUser = false;
		boolean relevantToCurrentUser = false;
		
		// Defaults give the first ten rows. The LIMIT below is startIndex + count with no OFFSET,
		// so the cursor holds every row from the top through the requested page. For example,
		// startIndex=20 and count=10 gives LIMIT 30. A non-numeric value throws
		// NumberFormatException.
		int startIndex = 0;
		int count = 10;
		
		boolean service_flag=false;
		
		// When true, the single proposal and report cases below skip marking the row as viewed.
		if (uri.getQueryParameter("serviceFlag")!=null){
			service_flag=Boolean.parseBoolean(uri.getQueryParameter("serviceFlag"));
		}
		
		
		if (uri.getQueryParameter("startIndex") != null)
			startIndex = Integer.parseInt(uri.getQueryParameter("startIndex"));
		
		if (uri.getQueryParameter("count") != null)
			count = Integer.parseInt(uri.getQueryParameter("count"));
		
		// Both per-user flags switch ordering to last_modified_time. A later sortingStrategy
		// overrides this, so createdByCurrentUser=true&sortingStrategy=1 ends up sorted by
		// number_of_supports.
		if (uri.getQueryParameter("createdByCurrentUser") != null) {
			createdByCurrentUser = Boolean.parseBoolean(uri.getQueryParameter("createdByCurrentUser"));
			ORDER_BY = "last_modified_time DESC";
		}
		
		if (uri.getQueryParameter("relevantToCurrentUser") != null) {
			relevantToCurrentUser = Boolean.parseBoolean(uri.getQueryParameter("relevantToCurrentUser"));
			ORDER_BY = "last_modified_time DESC";
		}
		
		// "1" sorts by supports. "2" sorts by distance and also keeps only distance >= 0, which
		// drops complaints still holding the schema default of -1. Any other value keeps the order
		// chosen earlier.
		if (uri.getQueryParameter("sortingStrategy") != null) {
			if (uri.getQueryParameter("sortingStrategy").equals("1"))
				ORDER_BY = SORT_BY_POPULARITY;
			if (uri.getQueryParameter("sortingStrategy").equals("2")){
				ORDER_BY = SORT_BY_DISTANCE;
				WHERE_DISTANCE = FIELD_DISTANCE+" >= 0";
			}
		}
		// Both ids are parsed as int before being concatenated into SQL, so a non-numeric value
		// throws NumberFormatException rather than reaching the statement.
		if (uri.getQueryParameter("complaintSubjectId")!=null){
			int complaint_subject_id = Integer.parseInt(uri.getQueryParameter("complaintSubjectId"));
			WHERE_COMPLAINT_SUBJECT = FIELD_COMPLAINT_SUBJECT_RID+"="+complaint_subject_id;
		}
		if (uri.getQueryParameter("categoryId")!=null){
			int category_id = Integer.parseInt(uri.getQueryParameter("categoryId"));
			
			WHERE_DEFENDANT_CATEGORY = FIELD_DEFENDANT_CATEGORY_RID+"="+category_id;
		}
		// No wildcards are added here, so the name must match whole unless the caller includes %
		// or _. SQLite's LIKE ignores case for ASCII letters.
		if (uri.getQueryParameter("defendantName")!=null){
			String defendant_name = uri.getQueryParameter("defendantName");
			
			// quotes are doubled so the name stays inside the SQL literal
			WHERE_DEFENDANT_NAME = FIELD_DEFENDANT_NAME+" LIKE '"+defendant_name.replace("'", "''")+"'";
		}
		// Only the presence of the parameter matters. Even notViewedByUser=false turns the filter
		// on.
		if (uri.getQueryParameter("notViewedByUser")!= null){
			WHERE_NOT_VIEWED_BY_USER = FIELD_VIEWED_BY_USER+" = 0";
		}
		
		
		// Reads the first USER row. user_rid stays 0 when the table is empty, which is the
		// signed-out state after a USER delete.
		int user_rid = 0;
		query = "SELECT * FROM " + TABLE_USER;
		Cursor cuser = db.rawQuery(query, null);
		if (cuser.moveToFirst()) {
			user_rid = cuser.getInt(USER_COL_RID);
		}
		cuser.close();
		
		// The per-user flags take effect only when a user row exists. With user_rid 0,
		// createdByCurrentUser=true adds no filter, and all complaints are listed, still ordered
		// by last_modified_time.
		if (createdByCurrentUser && user_rid != 0)
			WHERE_CREATED_BY_CURRENT_USER = FIELD_PLAINTIFF_RID+" = "+user_rid;
		
		if (relevantToCurrentUser && user_rid != 0)
			WHERE_RELEVANT_TO_CURRENT_USER = FIELD_RELEVANT_TO_CURRENT_USER+" = 1";
		
		if (WHERE_DISTANCE != null)
			WHERE += " AND " + WHERE_DISTANCE;
		
		if (WHERE_CREATED_BY_CURRENT_USER != null)
			WHERE += " AND " + WHERE_CREATED_BY_CURRENT_USER;
	
		if (WHERE_RELEVANT_TO_CURRENT_USER != null)
			WHERE += " AND " + WHERE_RELEVANT_TO_CURRENT_USER;

		if (WHERE_COMPLAINT_SUBJECT != null)
			WHERE += " AND " + WHERE_COMPLAINT_SUBJECT;
		if (WHERE_DEFENDANT_CATEGORY != null)
			WHERE += " AND " + WHERE_DEFENDANT_CATEGORY;
		if (WHERE_DEFENDANT_NAME != null)
			WHERE += " AND " + WHERE_DEFENDANT_NAME;
		if (WHERE_NOT_VIEWED_BY_USER != null)
			WHERE += " AND " + WHERE_NOT_VIEWED_BY_USER;
		
		// Dispatch on the matched code. An unmatched URI reaches the default branch after the user
		// row has already been read.
		switch (uriMatcher.match(uri)) {
		case COMPLAINTS: // /complaints
			// Soft-deleted rows are hidden only in list cases. Item queries such as COMPLAINT
			// return a row whatever its deleted value.
			WHERE += " AND deleted=0";
			query = "SELECT * FROM "+TABLE_COMPLAINTS+WHERE+" ORDER BY "+ORDER_BY+" LIMIT "+(startIndex + count);
			c = db.rawQuery(query, null);
			// The cursor is re-queried when the resolver is notified for this URI. insert, update
			// and delete here do not notify, so writers must call notifyChange themselves for
			// observers to refresh.
			c.setNotificationUri(getContext().getContentResolver(), uri);
			break;
		case COMPLAINT: // /complaints/#
			// For .../complaints/12, getPathSegments() is ["complaints", "12"], so get(1) is the
			// complaint rid.
			query = "SELECT * FROM "+TABLE_COMPLAINTS+" WHERE "+FIELD_RID+" = "+uri.getPathSegments().get(1);
			c = db.rawQuery(query, null);
			c.setNotificationUri(getContext().getContentResolver(), uri);
			break;
		case COMMENTS: // /complaints/#/comments
			// Comments of one complaint, newest first, paged with the same LIMIT rule. The shared
			// WHERE filters do not apply here.
			query = "SELECT * FROM "+TABLE_COMMENTS+" WHERE "+FIELD_COMPLAINT_RID+" = "+uri.getPathSegments().get(1)+" ORDER BY "+FIELD_CREATION_TIME+" DESC"+" LIMIT "+(startIndex + count);
			c = db.rawQuery(query, null);
			c.setNotificationUri(getContext().getContentResolver(), uri);
			break;
		case COMMENT: // /complaints/#/comments/#
			query = "SELECT * FROM "+TABLE_COMMENTS+" WHERE "+FIELD_COMPLAINT_RID+" = "+uri.getPathSegments().get(1)+" AND "+FIELD_RID+" = "+uri.getPathSegments().get(3);
			c = db.rawQuery(query, null);
			break;
		case DEFENDANTS: // /defendants
			query = "SELECT * FROM "+TABLE_DEFENDANTS;
			c = db.rawQuery(query, null);
			break;
		// Prefix search on defendant names. An absent or empty nameStart returns a null cursor
		// rather than all rows, so callers must check for null. Otherwise the prefix is bound as a
		// parameter with % appended, so "Ro" becomes "Ro%" and matches any name starting with
		// those letters, in name order.
		case DEFENDANTS_NAME_START: // /defendants/name_start?nameStart='nme'
			String nameStart = "";
			if (uri.getQueryParameter("nameStart") != null)
				nameStart = uri.getQueryParameter("nameStart");
			if (nameStart.equals(""))
				c = null;
			else {
				query = "SELECT * FROM "+TABLE_DEFENDANTS+" WHERE "+FIELD_NAME+" LIKE ? ORDER BY "+FIELD_NAME+" ASC";
				c = db.rawQuery(query, new String[] { nameStart + "%" });
			}
			break;
		case DEFENDANT: // /defendants/#
			query = "SELECT * FROM "+TABLE_DEFENDANTS+" WHERE "+FIELD_RID+" = "+uri.getPathSegments().get(1);
			c = db.rawQuery(query, null);
			break;
		case DEFENDANT_CATEGORIES: // /defendant_categories
			// Lists only categories not marked deleted.
			query = "SELECT * FROM "+TABLE_DEFENDANT_CATEGORIES+" WHERE "+FIELD_DELETED+" = 0";
			c = db.rawQuery(query, null);
			c.setNotificationUri(getContext().getContentResolver(), uri);
			break;
		case DEFENDANT_CATEGORIES_HELP: // /defendant_categories/help
			// Selects by help_available alone, so categories flagged deleted are still included
			// here.
			query = "SELECT * FROM "+TABLE_DEFENDANT_CATEGORIES+" WHERE "+FIELD_HELP_AVAILABLE+" = 1";
			c = db.rawQuery(query, null);
			break;
		case DEFENDANT_CATEGORY: // /defendant_categories/#
			query = "SELECT * FROM "+TABLE_DEFENDANT_CATEGORIES+" WHERE "+FIELD_RID+" = "+uri.getPathSegments().get(1);
			c = db.rawQuery(query, null);
			break;
		case SUBJECTS: // /defendant_categories/#/subjects
			// Segment 1 is the category rid. Subjects marked deleted are excluded.
			query = "SELECT * FROM "+TABLE_SUBJECTS+" WHERE "+FIELD_DEFENDANT_CATEGORY_RID+" = "+uri.getPathSegments().get(1)+" AND "+FIELD_DELETED+" = 0";
			c = db.rawQuery(query, null);
			break;
		case SUBJECTS_HELP: // /defendant_categories/#/subjects/help
			query = "SELECT * FROM "+TABLE_SUBJECTS+" WHERE "+FIELD_HELP_AVAILABLE+" = 1 AND "+FIELD_DEFENDANT_CATEGORY_RID+" = "+uri.getPathSegments().get(1);
			c = db.rawQuery(query, null);
			break;
		case SUBJECT: // /defendant_categories/#/subjects/#
			query = "SELECT * FROM "+TABLE_SUBJECTS+" WHERE "+FIELD_DEFENDANT_CATEGORY_RID+" = "+uri.getPathSegments().get(1)+" AND "+FIELD_RID+" = "+uri.getPathSegments().get(3);
			c = db.rawQuery(query, null);
			break;
		case ACTION_PROPOSALS: // /action_proposals
			WHERE += " AND deleted=0";
			// Proposals use the shared filters and paging but always sort by creation_time,
			// ignoring sortingStrategy. Reports below do the same.
			query = "SELECT * FROM "+TABLE_ACTION_PROPOSALS+WHERE+" ORDER BY "+FIELD_CREATION_TIME+" DESC"+" LIMIT "+(startIndex + count);
			c = db.rawQuery(query, null);
			c.setNotificationUri(getContext().getContentResolver(), uri);
			break;
		case ACTION_PROPOSAL: // /action_proposals/#
			query = "SELECT * FROM "+TABLE_ACTION_PROPOSALS+" WHERE "+FIELD_RID+" = "+uri.getPathSegments().get(1);
			// The viewed mark is written before the select runs, so the returned row already shows
			// viewed_by_user = 1. Marking needs a signed-in user and serviceFlag not set to true.
			if (user_rid != 0 && (!service_flag)){
				ContentValues values = new ContentValues();
				values.put(FIELD_VIEWED_BY_USER, 1);
				db.update(TABLE_ACTION_PROPOSALS, values, FIELD_RID+" = "+uri.getPathSegments().get(1), null);
			}	
			c = db.rawQuery(query, null);

			c.setNotificationUri(getContext().getContentResolver(), uri);
			break;
		case ACTION_REPORTS: // /action_reports
			WHERE += " AND deleted=0";
			query = "SELECT * FROM "+TABLE_ACTION_REPORTS+WHERE+" ORDER BY "+FIELD_CREATION_TIME+" DESC"+" LIMIT "+(startIndex + count);
			c = db.rawQuery(query, null);
			c.setNotificationUri(getContext().getContentResolver(), uri);
			break;
		case ACTION_REPORT: // /action_reports/#
			query = "SELECT * FROM "+TABLE_ACTION_REPORTS+" WHERE "+FIELD_RID+" = "+uri.getPathSegments().get(1);
			c = db.rawQuery(query, null);
			// Same viewed marking as for proposals, applied to the report's rid.
			if (user_rid != 0 && (!service_flag)){
				ContentValues values = new ContentValues();
				values.put(FIELD_VIEWED_BY_USER, 1);
				db.update(TABLE_ACTION_REPORTS, values, FIELD_RID+" = "+uri.getPathSegments().get(1), null);
			}	
			c.setNotificationUri(getContext().getContentResolver(), uri);
			break;
		case USER: // /user
			query = "SELECT * FROM "+TABLE_USER;
			c = db.rawQuery(query, null);
			c.setNotificationUri(getContext().getContentResolver(), uri);
			break;
		// Same single-row read as /user, but observers are registered on the notifications URI.
		case USER_NOTIFICATIONS: // /user/notifications
			query = "SELECT * FROM "+TABLE_USER;
			c = db.rawQuery(query, null);
			c.setNotificationUri(getContext().getContentResolver(), uri);
		break;
		// Returns any cached help rows for the category and subject pair at once. It also starts a
		// GET_First_help request on a new thread without waiting for it. The request receives the
		// subject rid (segment 2) before the category rid (segment 1), and a non-numeric segment
		// throws NumberFormatException. Nothing here waits for or reads the thread's result.
		case FIRST_HELP_R: // /first_help/c/sc
			query = "SELECT * FROM "+TABLE_FIRST_HELP+" WHERE "+FIELD_DEFENDANT_CATEGORY_RID+" = "+uri.getPathSegments().get(1)+" AND "+FIELD_COMPLAINT_SUBJECT_RID+" = "+uri.getPathSegments().get(2);
			c = db.rawQuery(query, null);
			
			AsyncRequest request = new GET_First_help(context, "", Integer.parseInt(uri.getPathSegments().get(2)), Integer.parseInt(uri.getPathSegments().get(1)));
		    Thread thread = new Thread(request);
		    thread.start();
			break;
			
		// The three legal-text URIs all return the whole MISC row. Callers pick their text with
		// the MISC_COL_* index.
		case PRIVACY: // /privacy
			query = "SELECT * FROM "+TABLE_MISC;
			c = db.rawQuery(query, null);
			c.setNotificationUri(getContext().getContentResolver(), uri);
			break;
		case USER_TERMS: // /user_terms
			query = "SELECT * FROM "+TABLE_MISC;
			c = db.rawQuery(query, null);
			c.setNotificationUri(getContext().getContentResolver(), uri);
			break;
		case LAWYERS_DATA: // /lawyers_data
			query = "SELECT * FROM "+TABLE_MISC;
			c = db.rawQuery(query, null);
			c.setNotificationUri(getContext().getContentResolver(), uri);
			break;
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
		
		// Null only from the name_start case with an empty prefix.
		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		int count;
		switch (uriMatcher.match(uri)) {
		case COMPLAINT:
			count = db.update(TABLE_COMPLAINTS, values, FIELD_RID+" = "+uri.getPathSegments().get(1), null);
			break;
		case COMMENT:
			count = db.update(TABLE_COMMENTS, values, FIELD_COMPLAINT_RID+" = "+uri.getPathSegments().get(1)+" AND "+FIELD_RID+" = "+uri.getPathSegments().get(3), null);
			break;
		case DEFENDANT:
			count = db.update(TABLE_DEFENDANTS, values, FIELD_RID+" = "+uri.getPathSegments().get(1), null);
			break;
		case DEFENDANT_CATEGORY:
			count = db.update(TABLE_DEFENDANT_CATEGORIES, values, FIELD_RID+" = "+uri.getPathSegments().get(1), null);
			break;
		case SUBJECT:
			count = db.update(TABLE_SUBJECTS, values, FIELD_DEFENDANT_CATEGORY_RID+" = "+uri.getPathSegments().get(1)+" AND "+FIELD_RID+" = "+uri.getPathSegments().get(3), null);
			break;
		case ACTION_PROPOSAL:
			count = db.update(TABLE_ACTION_PROPOSALS, values, FIELD_RID+" = "+uri.getPathSegments().get(1), null);
			break;
		case ACTION_REPORT:
			count = db.update(TABLE_ACTION_REPORTS, values, FIELD_RID+" = "+uri.getPathSegments().get(1), null);
			break;
		case USER:
			count = db.update(TABLE_USER, values, null, null);
			break;
		case USER_NOTIFICATIONS:
			count = db.update(TABLE_USER, values, null, null);
		break;
		case PRIVACY:
			// MISC gets its one row from DB_INIT_MISC when it is created. Without that row, these
			// updates would change nothing.
			count = db.update(TABLE_MISC, values, null, null);
			break;
		case USER_TERMS:
			count = db.update(TABLE_MISC, values, null, null);
			break;
		case LAWYERS_DATA:
			count = db.update(TABLE_MISC, values, null, null);
			break;
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count;
		switch (uriMatcher.match(uri)) {
		case COMPLAINT:
			count = db.delete(TABLE_COMPLAINTS, FIELD_RID+" = "+uri.getPathSegments().get(1), null);
			break;
		case COMMENT:
			count = db.delete(TABLE_COMMENTS, FIELD_COMPLAINT_RID+" = "+uri.getPathSegments().get(1)+" AND "+FIELD_RID+" = "+uri.getPathSegments().get(3), null);
			break;
		case DEFENDANT:
			count = db.delete(TABLE_DEFENDANTS, FIELD_RID+" = "+uri.getPathSegments().get(1), null);
			break;
		case DEFENDANT_CATEGORY:
			count = db.delete(TABLE_DEFENDANT_CATEGORIES, FIELD_RID+" = "+uri.getPathSegments().get(1), null);
			break;
		case SUBJECT:
			count = db.delete(TABLE_SUBJECTS, FIELD_DEFENDANT_CATEGORY_RID+" = "+uri.getPathSegments().get(1)+" AND "+FIELD_RID+" = "+uri.getPathSegments().get(3), null);
			break;
		case ACTION_PROPOSAL:
			count = db.delete(TABLE_ACTION_PROPOSALS, FIELD_RID+" = "+uri.getPathSegments().get(1), null);
			break;
		case ACTION_REPORT:
			count = db.delete(TABLE_ACTION_REPORTS, FIELD_RID+" = "+uri.getPathSegments().get(1), null);
			break;
		case USER:
			// mark all complaints as not relevant to current user
			ContentValues values = new ContentValues();
			// Before the user row is removed, every cached complaint and proposal loses its
			// relevant and supported marks. This keeps the next signed-in user from seeing the
			// previous user's marks.
			values.put(FIELD_RELEVANT_TO_CURRENT_USER, 0);
			values.put(FIELD_SUPPORTED_BY_CURRENT_USER, 0);
			db.update(TABLE_COMPLAINTS, values, null, null);
			// The values are cleared so the proposal update sends only supported_by_current_user.
			// ACTION_PROPOSALS has no relevant_to_current_user column, so keeping that key would
			// make the update fail.
			values.clear();
			values.put(FIELD_SUPPORTED_BY_CURRENT_USER, 0);
			db.update(TABLE_ACTION_PROPOSALS, values, null, null);
			
			count = db.delete(TABLE_USER, null, null);
			break;
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
		return count;
	}

	@Override
	public String getType(Uri uri) {
		switch (uriMatcher.match(uri)) {
		case COMPLAINTS:
			return "vnd.android.cursor.dir/vnd.mobileparanoia.complaints.complaints";
		case COMPLAINT:
			return "vnd.android.cursor.item/vnd.mobileparanoia.complaints.complaint";
		case COMMENTS:
			return "vnd.android.cursor.dir/vnd.mobileparanoia.complaints.comments";
		case COMMENT:
			return "vnd.android.cursor.item/vnd.mobileparanoia.complaints.comment";
		case DEFENDANTS:
			return "vnd.android.cursor.dir/vnd.mobileparanoia.complaints.defendants";
		case DEFENDANT:
			return "vnd.android.cursor.item/vnd.mobileparanoia.complaints.defendant";
		case DEFENDANT_CATEGORIES:
			return "vnd.android.cursor.dir/vnd.mobileparanoia.complaints.defendant_categories";
		case DEFENDANT_CATEGORY:
			return "vnd.android.cursor.item/vnd.mobileparanoia.complaints.defendant_category";
		case SUBJECTS:
			return "vnd.android.cursor.dir/vnd.mobileparanoia.complaints.subjects";
		case SUBJECT:
			return "vnd.android.cursor.item/vnd.mobileparanoia.complaints.subject";
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
	}

	@Override
	public boolean onCreate() {
		context = getContext();
		
		int APP_DATABASE_VERSION = context.getResources().getInteger(R.integer.app_database_version);
		Log.i(CATTAG,"app_database_version="+APP_DATABASE_VERSION);
		
		DatabaseHelper dbHelper = new DatabaseHelper(context, APP_DATABASE_VERSION);
		db = dbHelper.getWritableDatabase();
		return (db==null) ? false : true;
	}
	
	/**
	 * Owns the schema. Create statements build it, matching drop statements tear it down, and the
	 * create path seeds MISC with its single row.
	 */
	private class DatabaseHelper extends SQLiteOpenHelper {
		
		static final String DB_NAME = "Complaints";
		
		static final String DB_CREATE_DEFENDANT_CATEGORIES =
			"create table " + TABLE_DEFENDANT_CATEGORIES + " (_id integer primary key autoincrement, "
			+ FIELD_RID + " integer not null, "
			+ FIELD_NAME + " text not null, "
			+ FIELD_DELETED + " integer not null, "
			+ FIELD_ICON_URL + " text not null, "
			+ FIELD_HELP_AVAILABLE + " integer not null);"
		;
		
		static final String DB_CREATE_VALID_PREDEFINED_SUBJECTS =
				"create table " + TABLE_SUBJECTS + " (_id integer primary key autoincrement, "
				+ FIELD_RID + " integer not null, "
				+ FIELD_NAME + " text not null, "
				+ FIELD_DELETED + " integer not null, "
				+ FIELD_HELP_AVAILABLE + " integer not null, "
				+ FIELD_DEFENDANT_CATEGORY_RID + " integer not null);"
		;

		static final String DB_CREATE_DEFENDANTS =
				"create table " + TABLE_DEFENDANTS + " (_id integer primary key autoincrement, "
				+ FIELD_RID + " integer not null, "
				+ FIELD_NAME + " text not null, "
				+ FIELD_CATEGORY_RID + " integer not null, "
				+ FIELD_TYPE + " integer not null);"
		;
		
		static final String DB_CREATE_COMMENTS =
			"create table " + TABLE_COMMENTS + " (_id integer primary key autoincrement, "
			+ FIELD_RID + " integer not null, "
			+ FIELD_DESCRIPTION + " text not null, "
			+ FIELD_COMPLAINT_RID + " integer not null, "
			+ FIELD_IP_ADDRESS + " text, "
			+ FIELD_AUTHOR_RID + " integer not null, "
			+ FIELD_NICKNAME + " text not null, "
			+ FIELD_FORUM_IMAGE + " text not null, "
			+ FIELD_CREATION_TIME + " integer not null);"
		;
		
		/**
		 * distance defaults to -1, which the distance sort in query filters out. updated, deleted
		 * and the per-user marks default to 0, so inserts may leave them out.
		 */
		static final String DB_CREATE_COMPLAINTS =
			"create table " + TABLE_COMPLAINTS + " (_id integer primary key autoincrement, "
			+ FIELD_RID + " integer not null, "
			+ FIELD_CREATION_TIME + " integer not null, "
			+ FIELD_LAST_MODIFIED_TIME + " integer not null, "
			+ FIELD_DISTANCE + " real default -1, "
			+ FIELD_UPDATED + " integer default 0, "
			+ FIELD_DELETED + " integer default 0, "
			+ FIELD_COMPLAINT_SUBJECT_RID + " integer not null, "
			+ FIELD_FREE_SUBJECT + " text default '', "
			+ FIELD_DESCRIPTION + " text not null, "
			+ FIELD_DEFENDANT_RID + " integer not null, "
			+ FIELD_DEFENDANT_NAME + " text not null, "
			+ FIELD_DEFENDANT_CATEGORY_RID + " integer not null, "
			+ FIELD_LOCATION_DESCRIPTION + " text not null, "
			+ FIELD_PLAINTIFF_RID + " integer not null, "
			+ FIELD_PLAINTIFF_NICKNAME + " text not null, "
			+ FIELD_PLAINTIFF_IMAGE_URL + " text not null, "
			+ FIELD_SUPPORTED_BY_CURRENT_USER + " integer default 0,"
			+ FIELD_RELEVANT_TO_CURRENT_USER + " integer default 0,"
			+ FIELD_NUMBER_OF_COMMENTS + " integer not null, "
			+ FIELD_NUMBER_OF_SUPPORTS + " integer not null);"
		;

		/**
		 * Has no _id column, unlike the other content tables. The USER_COL_* indices therefore
		 * start with rid at 0.
		 */
		static final String DB_CREATE_USER =
				"create table " + TABLE_USER + " (" 
				+ FIELD_RID + " integer not null, "
				+ FIELD_EMAIL_ADDRESS + " text not null, "
				+ FIELD_NICKNAME + " text default '', "
				+ FIELD_OAUTH_TOKEN + " text not null, "
				+ FIELD_AVAILABLE_FOR_NOTIFICATIONS + " integer, "
				+ FIELD_FORUM_IMAGE + " text, "
				+ FIELD_NB_NEW_ACTION_REPORTS + " integer default 0, "
				+ FIELD_NB_NEW_ACTION_PROPOSALS + " integer default 0, "
				+ FIELD_NB_UPDATED_COMPLAINTS_YOU_SUPPORTED + " integer default 0, "
				+ FIELD_NB_UPDATED_COMPLAINTS_YOU_CREATED + " integer default 0, "
				+ FIELD_LAST_ACCESS_TIMESTAMP + " integer default 0);"
		;
		
		static final String DB_CREATE_ACTION_PROPOSALS =
				"create table " + TABLE_ACTION_PROPOSALS + " (_id integer primary key autoincrement, "
				+ FIELD_RID + " integer not null, "
				+ FIELD_CREATION_TIME + " integer not null, "
				+ FIELD_TITLE + " text not null, "
				+ FIELD_CONTENT + " text, "
				+ FIELD_NUMBER_OF_SUPPORTS + " integer not null, "
				+ FIELD_VIEWED_BY_USER + " integer default 0,"
				+ FIELD_SUPPORTED_BY_CURRENT_USER + " integer default 0, "
				+ FIELD_ICON_URL + " text,"
				+ FIELD_IS_NEW + " integer default 0, "
				+ FIELD_DELETED + " integer default 0);"
		;
		
		static final String DB_CREATE_ACTION_REPORTS =
				"create table " + TABLE_ACTION_REPORTS + " (_id integer primary key autoincrement, "
				+ FIELD_RID + " integer not null, "
				+ FIELD_CREATION_TIME + " integer not null, "
				+ FIELD_TITLE + " text, "
				+ FIELD_CONTENT + " text, "
				+ FIELD_VIEWED_BY_USER + " integer default 0, "
				+ FIELD_ICON_URL + " text,"
				+ FIELD_IS_NEW + " integer default 0,"				
				+ FIELD_DELETED + " default 0);"
		;
		
		/**
		 * One cached HTML page per category and subject pair. No unique constraint is declared, so
		 * repeated inserts add rows, and FIRST_HELP_R returns all of them.
		 */
		static final String DB_CREATE_FIRST_HELP =
				"create table " + TABLE_FIRST_HELP + " (_id integer primary key autoincrement, "
				+ FIELD_DEFENDANT_CATEGORY_RID + " integer not null,"
				+ FIELD_COMPLAINT_SUBJECT_RID + " integer not null,"
				+ FIELD_HTML + " text);"
		;
		
		static final String DB_CREATE_MISC = 
				"create table " + TABLE_MISC + " (" 
				+ FIELD_USER_TERMS + " text not null,"
				+ FIELD_PRIVACY + " text not null,"
				+ FIELD_LAWYERS_DATA + " text not null);"
		;
		
		/**
		 * Seeds MISC with one row of empty strings so that the table-wide updates in update have a
		 * row to write the legal texts into.
		 */
		static final String DB_INIT_MISC = 
				"insert into " + TABLE_MISC + " (" 
				+ FIELD_USER_TERMS + ", "
				+ FIELD_PRIVACY + ", "
				+ FIELD_LAWYERS_DATA + ") "
				+ "values ('', '', '');"
		;

		/**
		 * Each drop uses "if exists", so onUpgrade runs even when a table is missing.
		 */
		static final String DB_UPGRADE_DEFENDANT_CATEGORIES = "drop table if exists " + TABLE_DEFENDANT_CATEGORIES + ";";
		static final String DB_UPGRADE_VALID_PREDEFINED_SUBJECTS = "drop table if exists " + TABLE_SUBJECTS + ";";
		static final String DB_UPGRADE_DEFENDANTS = "drop table if exists " + TABLE_DEFENDANTS + ";";
		static final String DB_UPGRADE_COMMENTS = "drop table if exists " + TABLE_COMMENTS + ";";
		static final String DB_UPGRADE_COMPLAINTS = "drop table if exists " + TABLE_COMPLAINTS + ";";
		static final String DB_UPGRADE_USER = "drop table if exists " + TABLE_USER + ";";
		static final String DB_UPGRADE_ACTION_PROPOSALS = "drop table if exists " + TABLE_ACTION_PROPOSALS + ";";
		static final String DB_UPGRADE_ACTION_REPORTS = "drop table if exists " + TABLE_ACTION_REPORTS + ";";
		static final String DB_UPGRADE_FIRST_HELP = "drop table if exists " + TABLE_FIRST_HELP + " ;";
		static final String DB_UPGRADE_MISC = "drop table if exists " + TABLE_MISC + " ;";
		
		public DatabaseHelper(Context context, int version) {
			// SQLiteOpenHelper compares this version with the one stored in the database file.
			// onDowngrade is not overridden, so lowering the resource value makes opening fail
			// with the platform's default downgrade error.
			super(context, DB_NAME, null, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			try {
				db.execSQL(DB_CREATE_DEFENDANT_CATEGORIES);
				db.execSQL(DB_CREATE_VALID_PREDEFINED_SUBJECTS);
				db.execSQL(DB_CREATE_DEFENDANTS);
				db.execSQL(DB_CREATE_COMMENTS);
				db.execSQL(DB_CREATE_COMPLAINTS);
				db.execSQL(DB_CREATE_USER);
				db.execSQL(DB_CREATE_ACTION_PROPOSALS);
				db.execSQL(DB_CREATE_ACTION_REPORTS);
				db.execSQL(DB_CREATE_FIRST_HELP);
				db.execSQL(DB_CREATE_MISC);
				db.execSQL(DB_INIT_MISC);
			}
			
			catch (SQLException e) {
			}
			
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			
			Log.i(CATTAG, "Upgrading database <" + DB_NAME + "> from version " + oldVersion + " to version " + newVersion);
			
			try {
				db.execSQL(DB_UPGRADE_DEFENDANT_CATEGORIES);
				db.execSQL(DB_UPGRADE_VALID_PREDEFINED_SUBJECTS);
				db.execSQL(DB_UPGRADE_DEFENDANTS);
				db.execSQL(DB_UPGRADE_COMMENTS);
				db.execSQL(DB_UPGRADE_COMPLAINTS);
				db.execSQL(DB_UPGRADE_USER);
				db.execSQL(DB_UPGRADE_ACTION_PROPOSALS);
				db.execSQL(DB_UPGRADE_ACTION_REPORTS);
				db.execSQL(DB_UPGRADE_FIRST_HELP);
				db.execSQL(DB_UPGRADE_MISC);
				onCreate(db);
			}
			
			catch (Exception e) {
			}
			
		}
	}

}
