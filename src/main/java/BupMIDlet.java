/*
 * Runs a MIDP phone application: it builds the main menu and the first-run screens from stored
 * properties, sends every command to one listener, and hands long operations to worker threads
 * while exposing a shared progress screen. Nearly all state is static, so handlers and helpers
 * reach the instance, display, properties store, PIN, number and progress lines through the class
 * itself. The constructor must run before any static helper, because those helpers read the
 * commands, forms and properties it creates. startApp chooses between first-run setup (phone
 * number, referral code, PIN) and the main menu. It can also auto-start a stored action through
 * resumeCommand, which re-enters commandAction.
 */
import java.io.IOException;
import java.util.Date;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

/**
 * Every screen and alert built here reports to commandAction; that single listener tells screens
 * apart by comparing the Command, and sometimes the Displayable, by identity.
 */
public class BupMIDlet extends MIDlet implements CommandListener {
  // property names
  public static final String PROPERTIES_RMS_NAME = "BUPMOBILE_PROPERTIES";
  // Set by phone
  public static final String CONFIGURATION_PROP_NAME = "microedition.configuration";
  public static final String PROFILE_PROP_NAME = "microedition.profiles";
  public static final String PIM_VER_PROP_NAME = "microedition.pim.version";
  public static final String FILE_VER_PROP_NAME = "microedition.io.file.FileConnection.version";
  public static final String VERSION_PROP_NAME = "MIDlet-Version";
  public static final String SERVER_URLS_PROP_NAME = "ServerURLs";
  public static final String SERVER_URL_PROP_NAME = "ServerURL";
  public static final String BYPASS_CONFIGURE_PROP_NAME = "BypassConfigure";
  public static final String BYPASS_CONFIGURE_PROTOCOL_PROP_NAME = "BypassConfigureProtocol";
  public static final String ACCEPT_HTTP_PROP_NAME = "AcceptHttp";
  public static final String BASE_URL_PROP_NAME = "BaseURL";
  public static final String SYNC_PROP_NAME = "SyncController";
  public static final String URL_SUFFIX_PROP_NAME = "URLSuffix";
  public static final String DEFAULT_USER_AGENT_PROP_NAME = "DefaultUserAgent";
  public static final String NETWORK_ERROR_WAIT_TIME_PROP_NAME = "NetworkErrorWaitTime";
  public static final String NETWORK_ERROR_ATTEMPTS_PROP_NAME = "NetworkErrorAttempts";
  public static final String REQUEST_SIZE_PROP_NAME = "RequestSize";
  public static final int DEFAULT_NO_FLUSH_REQUEST_SIZE = 1800;
  public static final int DEFAULT_FLUSH_REQUEST_SIZE = 9216;
  public static final int MAX_REQUEST_SIZE = 9216;
  public static final String DEBUG_PROP_NAME = "Debug";
  public static final String SHOW_PIN_PROP_NAME = "ShowPin";
  public static final String ENABLE_SYNC_PROP_NAME = "EnableSync";
  public static final String ENABLE_BACKUP_PROP_NAME = "EnableBackup";
  public static final String ENABLE_RESTORE_PROP_NAME = "EnableRestore";
  public static final String ENABLE_FULL_BACKUP_PROP_NAME = "EnableFullBackup";
  public static final String ENABLE_PHOTO_PROP_NAME = "EnablePhoto";
  public static final String ENABLE_SNAPSHOT_PROP_NAME = "EnableSnapshot";
  public static final String DISABLE_CLEAR_PIN_PROP_NAME = "DisableClearPin";
  public static final String NUMBER_PROP_NAME = "Number";
  public static final String REFERRAL_CODE_PROP_NAME = "ReferralCode";
  public static final String CONFIRM_NUMBER_TITLE_PROP_NAME = "ConfirmNumberTitle";
  public static final String CONFIRM_NUMBER_TEXT_PROP_NAME = "ConfirmNumberText";
  public static final String NUMBER_PROMPT_TEXT_PROP_NAME = "NumberPromptText";
  /**
   * Key under which the PIN is persisted; it is written only when the user answers Yes to the
   * store-PIN prompt, and it is removed on No or Clear PIN.
   */
  public static final String PIN_PROP_NAME = "PIN";
  /**
   * Stored as "true" once a PIN pair has been confirmed; after that the entry flow asks for a
   * single PIN without a confirm step and shows a different prompt.
   */
  public static final String DOPPLEGANGER_PIN_ENTERED_PROP_NAME = "DopplegangerPINEntered";
  public static final String EMAIL_PROP_NAME = "Email";
  /**
   * Holds the already formatted text of the last backup time; the constructor shows it as is,
   * without parsing.
   */
  public static final String LAST_SYNCHRONIZE_PROP_NAME = "LastSynchronize";
  public static final String PHOTO_SEND_BINARY_DATA_PROP_NAME = "PhotoSendBinaryData";
  public static final String PHOTO_DELIVERY_PROP_NAME = "PhotoDelivery";
  public static final String PHOTO_DISPLAY_DURING_SEND_PROP_NAME = "PhotoDisplayDuringSend";
  public static final String PHOTO_DEBUG_PROP_NAME = "PhotoDebug";
  public static final String PHOTO_HIDDEN_PROP_NAME = "PhotoHidden";
  public static final String PHOTO_DELETE_PROP_NAME = "PhotoDelete";
  public static final String PHOTO_EXTENSIONS_PROP_NAME = "PhotoExtensions";
  public static final String PHOTO_UPLOADED_PREFIX_PROP_NAME = "PhotoUploadedPrefix";
  public static final String PHOTO_NOT_UPLOADED_PREFIX_PROP_NAME = "PhotoNotUploadedPrefix";
  public static final String PHOTO_IGNORE_LAST_MODIFIED_PROP_NAME = "PhotoIgnoreLastModified";
  /**
   * Read as a long and formatted for display, unlike LastSynchronize, which is stored already
   * formatted.
   */
  public static final String PHOTO_LAST_UPLOAD_PROP_NAME = "PhotoLastUpload";
  public static final String PHOTO_ROOT_LAST_MODIFIED_PREFIX_PROP_NAME = "PhotoRootLastModifiedPrefix";
  public static final String PHOTO_EXTRA_ROOTS_PROP_NAME = "PhotoExtraRoots";
  public static final String PHOTO_USER_ROOTS_PROP_NAME = "PhotoUserRoots";
  public static final String PHOTO_TOTAL_SENT = "PhotoTotalSent";
  public static final String PHOTO_NEVER_UPLOADED_PROP_NAME = "PhotoNeverUploaded";
  public static final String PHOTO_EMAIL_PROP_NAME = "PhotoEmail";
  public static final String PHOTO_ALTERNATE_EMAIL_SUGGESTION_PROP_NAME = "PhotoAlternateEmailSuggestion";
  public static final String PHOTO_EMAIL_MONIKER_PROP_NAME = "PhotoEmailMoniker";
  public static final String PHOTO_SERVER_MONIKER_PROP_NAME = "PhotoServerMoniker";
  public static final String PHOTO_DELIVERY_SERVER_MESSAGE_PROP_NAME = "PhotoDeliveryServerMessage";
  public static final String PHOTO_DELIVERY_EMAIL_MESSAGE_PROP_NAME = "PhotoDeliveryEmailMessage";
  public static final String PHOTO_TO_PROP_NAME = "PhotoTo";
  public static final String PHOTO_SLOW_SCAN_PROP_NAME = "PhotoSlowScan";
  public static final String PHOTO_DIR_PROP_NAME = "PhotoDir";
  public static final String PHOTO_OPTIONS_HIDE_DEBUG_PROP_NAME = "PhotoOptionsHideDebug";
  public static final String PHOTO_OPTIONS_TITLE_TEXT_PROP_NAME = "PhotoOptionsTitleText";
  public static final String PHOTO_OPTIONS_CHOICES_TITLE_PROP_NAME = "PhotoOptionsChoicesTitle";
  public static final String PHOTO_OPTIONS_DELIVERY_MENU_TITLE_PROP_NAME = "PhotoOptionsDeliveryMenuTitle";
  public static final String PHOTO_OPTIONS_DELIVERY_SERVER_PROP_NAME = "PhotoOptionsDeliveryServer";
  public static final String TIMESTAMP_VECTOR_CAPACITY_PROP_NAME = "TimestampVectorCapacity";
  public static final String PHOTO_OPTIONS_ON_PROP_NAME = "PhotoOptionsOn";
  public static final String PHOTO_OPTIONS_OFF_PROP_NAME = "PhotoOptionsOff";
  public static final String PHOTO_OPTIONS_NOT_PROP_NAME = "PhotoOptionsNot";
  public static final String PHOTO_OPTIONS_YES_PROP_NAME = "PhotoOptionsYes";
  public static final String PHOTO_OPTIONS_NO_PROP_NAME = "PhotoOptionsNo";
  public static final String PHOTO_OPTIONS_CHOOSE_PROP_NAME = "PhotoOptionsChoose";
  public static final String PHOTO_OPTIONS_REMOVE_ALL_PROP_NAME = "PhotoOptionsRemoveAll";
  public static final String PHOTO_OPTIONS_RESET_PROP_NAME = "PhotoOptionsReset";
  public static final String PHOTO_OPTIONS_NYI_PROP_NAME = "PhotoOptionsNYI";
  public static final String PHOTO_OPTIONS_FALSE_PROP_NAME = "PhotoOptionsFalse";
  public static final String PHOTO_OPTIONS_TRUE_PROP_NAME = "PhotoOptionsTrue";
  public static final String PHOTO_OPTIONS_NONE_PROP_NAME = "PhotoOptionsNone";
  public static final String PHOTO_OPTIONS_NONE_ALT_PROP_NAME = "PhotoOptionsNoneAlt";
  public static final String PHOTO_OPTIONS_RESET_ALT_PROP_NAME = "PhotoOptionsResetAlt";
  public static final String PHOTO_OPTIONS_OF_PROP_NAME = "PhotoOptionsOf";
  public static final String PHOTO_OPTIONS_PHOTOS_PROP_NAME = "PhotoOptionsPhotos";
  public static final String PHOTO_OPTIONS_DELIVERY_TITLE_PROP_NAME = "PhotoOptionsDeliveryTitle";
  public static final String PHOTO_OPTIONS_AUTOSTART_TITLE_PROP_NAME = "PhotoOptionsAutostartTitle";
  public static final String PHOTO_OPTIONS_CHECKPOINT_TITLE_PROP_NAME = "PhotoOptionsCheckpointTitle";
  public static final String PHOTO_OPTIONS_REMOVE_TITLE_PROP_NAME = "PhotoOptionsRemoveTitle";
  public static final String PHOTO_OPTIONS_DISPLAY_PHOTO_PROP_NAME = "PhotoOptionsDisplayPhoto";
  public static final String PHOTO_OPTIONS_REMOVE_ALL_TITLE_PROP_NAME = "PhotoOptionsRemoveAllTitle";
  public static final String PHOTO_OPTIONS_USAGE_TITLE_PROP_NAME = "PhotoOptionsUsageTitle";
  public static final String PHOTO_OPTIONS_DEBUG_TITLE_PROP_NAME = "PhotoOptionsDebugTitle";
  public static final String PHOTO_OPTIONS_DELIVERY_TEXT_PROP_NAME = "PhotoOptionsDeliveryText";
  public static final String PHOTO_OPTIONS_DELIVERY_TEXT2_PROP_NAME = "PhotoOptionsDeliveryText2";
  public static final String PHOTO_OPTIONS_DELIVERY_TEXT3_PROP_NAME = "PhotoOptionsDeliveryText3";
  public static final String PHOTO_OPTIONS_DELIVERY_TEXT_ALT_PROP_NAME = "PhotoOptionsDeliveryTextAlt";
  public static final String PHOTO_OPTIONS_DELIVERY_TEXT2_ALT_PROP_NAME = "PhotoOptionsDeliveryText2Alt";
  public static final String PHOTO_OPTIONS_DELIVERY_TEXT3_ALT_PROP_NAME = "PhotoOptionsDeliveryText3Alt";
  public static final String PHOTO_OPTIONS_DELIVERY_TEXT_FIRSTRUN_PROP_NAME = "PhotoOptionsDeliveryTextFirstrun";
  public static final String PHOTO_OPTIONS_AUTOSTART_TEXT_PROP_NAME = "PhotoOptionsAutostartText";
  public static final String PHOTO_OPTIONS_AUTOSTART_TEXT2_PROP_NAME = "PhotoOptionsAutostartText2";
  public static final String PHOTO_OPTIONS_CHECKPOINT_TEXT_PROP_NAME = "PhotoOptionsCheckpointText";
  public static final String PHOTO_OPTIONS_REMOVE_TEXT_PROP_NAME = "PhotoOptionsRemoveText";
  public static final String PHOTO_OPTIONS_DISPLAY_TEXT_PROP_NAME = "PhotoOptionsDisplayText";
  public static final String PHOTO_OPTIONS_REMOVE_TEXT2_PROP_NAME = "PhotoOptionsRemoveText2";
  public static final String PHOTO_OPTIONS_SHOW_DEBUG_TEXT_PROP_NAME = "PhotoOptionsShowDebugText";
  public static final String PHOTO_OPTIONS_REMOVE_ALL_TEXT_PROP_NAME = "PhotoOptionsRemoveAllText";
  public static final String PHOTO_OPTIONS_REMOVE_ALL_TEXT2_PROP_NAME = "PhotoOptionsRemoveAllText2";
  public static final String PHOTO_OPTIONS_USAGE_TEXT_PROP_NAME = "PhotoOptionsUsageText";
  public static final String PHOTO_OPTIONS_DELIVERY_EMAIL_TITLE_PROP_NAME = "PhotoOptionsDeliveryEmailTitle";
  public static final String PHOTO_OPTIONS_DELIVERY_FLICKR_TITLE_PROP_NAME = "PhotoOptionsDeliveryFlickrTitle";
  public static final String PHOTO_OPTIONS_DELIVERY_SERVER_TITLE_PROP_NAME = "PhotoOptionsDeliveryServerTitle";
  public static final String PHOTO_OPTIONS_USAGE_DELIVERY_PROP_NAME = "PhotoOptionsUsageDelivery";
  public static final String PHOTO_OPTIONS_USAGE_EMAIL_PROP_NAME = "PhotoOptionsUsageEmail";
  public static final String PHOTO_OPTIONS_USAGE_TOTAL_PROP_NAME = "PhotoOptionsUsageTotal";
  public static final String PHOTO_OPTIONS_USAGE_REMOVE_PROP_NAME = "PhotoOptionsUsageRemove";
  public static final String PHOTO_OPTIONS_USAGE_AUTORUN_PROP_NAME = "PhotoOptionsUsageAutorun";
  public static final String PHOTO_OPTIONS_USAGE_LAST_UPLOAD_PROP_NAME = "PhotoOptionsUsageLastUpload";
  public static final String PHOTO_OPTIONS_USAGE_ROOTS_TIMESTAMP_PROP_NAME = "PhotoOptionsUsageRootsTimestamp";
  public static final String PHOTO_OPTIONS_USAGE_FILE_PROP_NAME = "PhotoOptionsUsageFile";
  public static final String PHOTO_OPTIONS_USAGE_UPLOAD_PROP_NAME = "PhotoOptionsUsageUpload";
  public static final String PHOTO_OPTIONS_USAGE_DISPLAY_PROP_NAME = "PhotoOptionsUsageDisplay";
  public static final String PHOTO_OPTIONS_USAGE_PROTOCOL_PROP_NAME = "PhotoOptionsUsageProtocol";
  public static final String PHOTO_OPTIONS_USAGE_ROOTS_PROP_NAME = "PhotoOptionsUsageRoots";
  public static final String PHOTO_OPTIONS_USAGE_USER_PROP_NAME = "PhotoOptionsUsageUser";
  public static final String SNAPSHOT_CAMERA_ON_FORM_PROP_NAME = "SnapshotCameraOnCanvas";
  public static final String SNAPSHOT_FILES_SAVE_NOT_SUPPORTED_PROP_NAME = "SnapshotFilesSaveNotSupported";
  public static final String SNAPSHOT_FILES_SAVE_NO_SPACE_PROP_NAME = "SnapshotFilesSaveNoSpace";
  public static final String SNAPSHOT_CAPTURE_PROP_NAME = "SnapshotCapture";
  public static final String SNAPSHOT_SAVE_PROP_NAME = "SnapshotSave";
  public static final String SNAPSHOT_DELETE_PROP_NAME = "SnapshotDelete";
  public static final String SNAPSHOT_TITLE_PROP_NAME = "SnapshotTitle";
  public static final String SNAPSHOT_COULD_NOT_SAVE_PREFIX_PROP_NAME = "SnapshotCouldNotSavePrefix";
  public static final String SNAPSHOT_CHOOSE_NAME_PROP_NAME = "SnapshotChooseName";
  public static final String SNAPSHOT_FILENAME_EXISTS_PROP_NAME = "SnapshotFilenameExists";
  /**
   * Filled once, on the first construction, with the version tag, a dash and the current
   * millisecond count, so each install keeps a distinct value across later runs.
   */
  public static final String SOURCE_PROP_NAME = "Source";
  public static final String VERSION_TAG_PROP_NAME = "VersionTag";
  public static final String HANDSET_PROPERTIES_SET_PROP_NAME = "HandsetPropertiesSet";
  public static final String HANDSET_FLUSH_PROP_NAME = "HandsetFlush";
  public static final String HANDSET_MAKE_PROP_NAME = "HandsetMake";
  public static final String HANDSET_MODEL_PROP_NAME = "HandsetModel";
  public static final String HANDSET_ENUM_PROP_NAME = "HandsetEnumContacts";
  public static final String HANDSET_SPLIT_PROP_NAME = "HandsetSplit";
  public static final String SIMULATE_SPLIT_PROP_NAME = "SimulateSplit";
  public static final String HANDSET_RE_ENUMERATION_REQUIRED_PROP_NAME = "HandsetReEnumerationRequired";
  public static final String HANDSET_RE_ENUMERATION_UNORDERED_PROP_NAME = "HandsetReEnumerationUnordered";
  public static final String HANDSET_SENT_FIELDS_PROP_NAME = "HandsetSentFields";
  public static final String HANDSET_PREVIOUS_BACKUP_PROP_NAME = "HandsetPreviousBackup";
  public static final String SERIALIZE_USING_PIM_PROP_NAME = "SerializeUsingPim";
  public static final String DONT_SEND_BACK_HASH_PROP_NAME = "DontSendBackHash";
  public static final String MAX_NOTE_FOR_HASH_PROP_NAME = "MaxNoteForHash";
  public static final String BACKUP_PHOTOS_PROP_NAME = "BackupPhotos";
  public static final String TAGLINE_PROP_NAME = "Tagline";
  public static final String FIRST_SPLASH_TEXT_PROP_NAME = "FirstSplashText";
  public static final String FIRST_SPLASH_TEXT_WITH_USERNAME_PROP_NAME = "FirstSplashTextWithUsername";
  public static final String SPLASH_URL_PROP_NAME = "SplashURL";
  public static final String USER_CANCELLED_TEXT_PROP_NAME = "UserCancelledText";
  public static final String USER_CANCELLED_AFTER_TEXT_PROP_NAME = "UserCancelledAfterText";
  public static final String USER_CANCELLED_DURING_ERROR_TEXT_PROP_NAME = "UserCancelledDuringErrorText";
  public static final String USER_CANCELLED_DURING_RESPONSE_TEXT_PROP_NAME = "UserCancelledDuringResponseText";
  public static final String CONSISTENT_CONTACTS_UNSUPPORTED_TEXT_PROP_NAME = "ConsistentContactsUnsupportedText";
  public static final String SAMPLE_MESSAGE_PROP_NAME = "Message";
  public static final String PIN_INVALID_MESSAGE_PROP_NAME = "PinInvalidMessage";
  public static final String EXPIRED_MESSAGE_PROP_NAME = "ExpiredMessage";
  public static final String KILL_SWITCH_MESSAGE_PROP_NAME = "KillSwitchMessage";
  public static final String NOT_VERIFIED_MESSAGE_PROP_NAME = "NotVerifiedMessage";
  public static final String UNSUPPORTED_MESSAGE_PROP_NAME = "UnsupportedMessage";
  public static final String ALWAYS_SUPPORTED_PROP_NAME = "AlwaysSupported";
  public static final String SECURITY_ERROR_MESSAGE_PROP_NAME = "SecurityErrorMessage";
  public static final String UNKNOWN_TEXT_PROP_NAME = "UnknownText";
  public static final String PROCESSING_TEXT_PROP_NAME = "ProcessingText";
  public static final String AND_MORE_TEXT_PROP_NAME = "AndMoreText";
  public static final String CONFIGURING_SECURITY_TEXT_PROP_NAME = "ConfiguringSecurityText";
  public static final String CONFIRM_HTTP_TEXT_PROP_NAME = "ConfirmHttpText";
  public static final String CONFIGURING_NETWORK_TEXT_PROP_NAME = "ConfiguringNetworkText";
  public static final String CONFIGURING_MAKE_TEXT_PROP_NAME = "ConfiguringMakeText";
  public static final String NETWORK_ERROR_TEXT_PROP_NAME = "NetworkErrorText";
  public static final String BACKUP_TITLE_TEXT_PROP_NAME = "BackupTitle";
  public static final String FULL_BACKUP_TITLE_TEXT_PROP_NAME = "FullBackupTitle";
  public static final String RESTORE_TITLE_TEXT_PROP_NAME = "RestoreTitle";
  public static final String SYNC_TITLE_TEXT_PROP_NAME = "SyncTitle";
  public static final String SYNC_DONE_TEXT_PROP_NAME = "SyncDoneText";
  public static final String SYNC_BACKED_UP_TEXT_PROP_NAME = "SyncBackedUpText";
  public static final String SYNC_FULL_BACKUP_TEXT_PROP_NAME = "SyncFullBackupText";
  public static final String SYNC_RESTORED_TEXT_PROP_NAME = "SyncRestoredText";
  public static final String SYNC_SYNCHRONIZED_TEXT_PROP_NAME = "SyncSynchronizedText";
  public static final String SYNC_CANCELLED_TEXT_PROP_NAME = "SyncCancelledText";
  public static final String SYNC_SUCCESSFUL_TEXT_PROP_NAME = "SyncSuccessfulText";
  public static final String BUP_WARNING_TEXT_PROP_NAME = "BupWarning";
  public static final String REMOVE_WARNING_TEXT_PROP_NAME = "RemoveWarning";
  public static final String MAY_REMOVE_WARNING_TEXT_PROP_NAME = "MayRemoveWarning";
  public static final String PHOTO_TITLE_TEXT_PROP_NAME = "PhotoTitle";
  public static final String PHOTO_UPLOADED_TEXT_PROP_NAME = "PhotoUploaded";
  public static final String PHOTO_UPLOADED_SINGLE_TEXT_PROP_NAME = "PhotoSingleUploaded";
  public static final String PHOTO_DELETED_TEXT_PROP_NAME = "PhotoDeleted";
  public static final String PHOTO_ERROR_CODE_TEXT_PROP_NAME = "PhotoErrorCode";
  public static final String EMAIL_TITLE_TEXT_PROP_NAME = "EmailTitle";
  public static final String EMAIL_SENT_TEXT_PROP_NAME = "EmailSent";
  public static final String EMAIL_SENT_NUM_PROP_NAME = "EmailSentNum";
  public static final String EMAIL_SENT_NUM_2_PROP_NAME = "EmailSentNum2";
  public static final String EMAIL_ERROR_CODE_TEXT_PROP_NAME = "EmailErrorCode";
  public static final String EMAIL_WARNING_MESSAGE_PROP_NAME = "EmailWarningMessage";
  public static final String EMAIL_WARNING_TITLE_PROP_NAME = "EmailWarningTitle";
  public static final String EMAIL_WARNING_EXPLANATION_PROP_NAME = "EmailWarningExplanation";
  public static final String EMAIL_PROMPT_TEXT_PROP_NAME = "EmailPromptText";
  public static final String EMAIL_WITHOUT_BACKUP_PROP_NAME = "EmailWithoutBackup";
  public static final String SEND_MESSAGE_TITLE_TEXT_PROP_NAME = "SendMessageTitleText";
  public static final String PHOTO_CANCEL_TITLE_PROP_NAME = "PhotoCancelTitle";
  public static final String PHOTO_CANCEL_PROMPT_PROP_NAME = "PhotoCancelPrompt";
  public static final String PHOTO_CANCEL_ONE_PROP_NAME = "PhotoCancelOne";
  public static final String PHOTO_CANCEL_ALL_PROP_NAME = "PhotoCancelAll";
  public static final String ALT_EMAIL_PROMPT_TEXT_PROP_NAME = "AltEmailPromptText";
  public static final String ALT_EMAIL_CONFIRM_TITLE_PROP_NAME = "AltEmailConfirmTitle";
  public static final String ALT_EMAIL_CONFIRM_TEXT_PROP_NAME = "AltEmailConfirmText";
  public static final String ALT_EMAIL_INVALID_PIN_TEXT_PROP_NAME = "AltEmailInvalidPinText";
  public static final String CONFIRM_WITH_PIN_TEXT_PROP_NAME = "ConfirmWithPin";
  public static final String INVALID_PIN_TEXT_PROP_NAME = "InvalidPin";
  public static final String DELETE_TITLE_TEXT_PROP_NAME = "DeleteTitle";
  public static final String DELETE_FINISHED_TEXT_PROP_NAME = "DeleteFinishedText";
  public static final String DELETE_ERROR_CODE_TEXT_PROP_NAME = "DeleteErrorCodeText";
  public static final String DELETE_CONFIRM_WITH_PIN_TEXT_PROP_NAME = "DeleteConfirmWithPinText";
  public static final String DELETE_PROMPT_TITLE_PROP_NAME = "DeletePromptTitle";
  public static final String DELETE_PROMPT_TEXT_PROP_NAME = "DeletePromptText";
  public static final String DELETE_PROMPT_REMOVE_ALL_PROP_NAME = "DeletePromptRemoveAll";
  public static final String SCHEDULER_TITLE_TEXT_PROP_NAME = "SchedulerTitle";
  public static final String SCHEDULER_UNALTERED_TEXT_PROP_NAME = "SchedulerUnalteredText";
  public static final String SCHEDULER_NOT_TEXT_PROP_NAME = "SchedulerNotText";
  public static final String SCHEDULER_24_TEXT_PROP_NAME = "Scheduler24Text";
  public static final String SCHEDULER_7_TEXT_PROP_NAME = "Scheduler7Text";
  public static final String SCHEDULER_2_TEXT_PROP_NAME = "Scheduler2Text";
  public static final String SCHEDULER_NOTICE_TEXT_PROP_NAME = "SchedulerNoticeText";
  public static final String SCHEDULER_NOT_INSTALLED_TEXT_PROP_NAME = "SchedulerNotInstalledText";
  public static final String SCHEDULER_NA_TEXT_PROP_NAME = "SchedulerNaText";
  public static final String SCHEDULER_NO_TEXT_PROP_NAME = "SchedulerNoText";
  public static final String SCHEDULER_2MINS_TEXT_PROP_NAME = "Scheduler2MinsText";
  public static final String SCHEDULER_NEVER_TEXT_PROP_NAME = "SchedulerNeverText";
  public static final String SCHEDULER_24HOURS_TEXT_PROP_NAME = "Scheduler24HoursText";
  public static final String SCHEDULER_7DAYS_TEXT_PROP_NAME = "Scheduler7DaysText";
  public static final String SCHEDULER_NEXT_TEXT_PROP_NAME = "SchedulerNextText";
  public static final String SEND_MESSAGE_SUCCESS_PROP_NAME = "SendMessageSuccessText";
  public static final String SEND_MESSAGE_FAILURE_PROP_NAME = "SendMessageFailureText";
  public static final String SPLASH_CONTINUE_TEXT_PROP_NAME = "SplashContinueText";
  public static final String SPLASH_TITLE_TEXT_PROP_NAME = "SplashTitleText";
  public static final String CONFIRM_OK_TEXT_PROP_NAME ="ConfirmOkText";
  public static final String CONFIRM_CANCEL_TEXT_PROP_NAME = "ConfirmCancelText";
  public static final String SELECT_DEFAULT_PROMPT_TEXT_PROP_NAME = "SelectDefaultPromptText";
  public static final String SELECT_CANCEL_TEXT_PROP_NAME = "SelectCancelText";
  public static final String TEXT_INPUT_OK_TEXT_PROP_NAME = "TextInputOkText";
  public static final String TEXT_INPUT_CANCEL_TEXT_PROP_NAME = "TextInputCancelText";
  public static final String HELP_TITLE_TEXT_PROP_NAME = "HelpTitleText";
  public static final String HELP_PROGRESS_PROP_NAME = "HelpProgress";
  public static final String HELP_CHOICES_TEXT_PROP_NAME = "HelpChoicesText";
  public static final String HELP_ABOUT_TITLE_PROP_NAME = "HelpAboutTitleText";
  public static final String HELP_BACKUP_TITLE_PROP_NAME = "HelpBackupTitleText";
  public static final String HELP_PHOTO_TITLE_PROP_NAME = "HelpPhotoTitleText";
  public static final String HELP_EMAIL_TITLE_PROP_NAME = "HelpEmailTitleText";
  public static final String HELP_DELETE_TITLE_PROP_NAME = "HelpDeleteTitleText";
  public static final String HELP_DIAGNOSTICS_TITLE_PROP_NAME = "HelpDiagnosticsTitleText";
  public static final String HELP_ADVANCED_TITLE_PROP_NAME = "HelpAdvancedTitleText";
  public static final String HELP_INFO_TITLE_PROP_NAME = "HelpInfoTitleText";
  public static final String HELP_SHOW_INFO_PROP_NAME = "HelpShowInfo";
  public static final String HELP_ABOUT_TEXT1_PROP_NAME = "HelpAboutText1";
  public static final String HELP_VERSION_TEXT_PROP_NAME = "HelpVersionText";
  public static final String HELP_ABOUT_TEXT2_PROP_NAME = "HelpAboutText2";
  public static final String HELP_ABOUT_TEXT3_PROP_NAME = "HelpAboutText3";
  public static final String HELP_BACKUP_TEXT_PROP_NAME = "HelpBackupText";
  public static final String HELP_PHOTO_TEXT_PROP_NAME = "HelpPhotoText";
  public static final String HELP_EMAIL_TEXT_PROP_NAME = "HelpEmailText";
  public static final String HELP_DELETE_TEXT_PROP_NAME = "HelpDeleteText";
  public static final String HELP_DIAGNOSTICS_TEXT_PROP_NAME = "HelpDiagnosticsText";
  public static final String HELP_ADVANCED_TEXT_PROP_NAME = "HelpAdvancedText";
  public static final String LOGO_FILENAME_PROP_NAME = "LogoFilename";
  public static final String LOGO32_FILENAME_PROP_NAME = "Logo32Filename";
  public static final String LOGO64_FILENAME_PROP_NAME = "Logo64Filename";
  /**
   * Holds an action id as decimal text; its absolute value selects the action that starts
   * automatically after launch.
   */
  public static final String AUTORUN_PROP_NAME = "Autorun";
  public static final String AUTOQUIT_PROP_NAME = "Autoquit";
  public static final String MIDLET_TITLE_TEXT_PROP_NAME = "MidletTitleText";
  /**
   * Standard MIDlet attribute name, used as the fallback title when MidletTitleText is absent.
   */
  public static final String MIDLET_NAME_PROP_NAME = "MIDlet-Name";
  public static final String MIDLET_PHONE_TEXT_PROP_NAME = "MidletPhoneText";
  public static final String MIDLET_USERNAME_TEXT_PROP_NAME = "MidletUsernameText";
  public static final String MIDLET_USERNAME_EMPTY_PROP_NAME = "MidletUsernameEmpty";
  public static final String MIDLET_LAST_BACKUP_TEXT_PROP_NAME = "MidletLastBackupText";
  public static final String MIDLET_LAST_PHOTO_UPLOAD_TEXT_PROP_NAME = "MidletLastPhotoUploadText";
  public static final String MIDLET_COMMAND_SYNCHRONIZE_PROP_NAME = "MidletCommandSynchronize";
  public static final String MIDLET_COMMAND_BACKUP_PROP_NAME = "MidletCommandBackup";
  public static final String MIDLET_COMMAND_FULL_BACKUP_PROP_NAME = "MidletCommandFullBackup";
  public static final String MIDLET_COMMAND_RESTORE_PROP_NAME = "MidletCommandRestore";
  public static final String MIDLET_COMMAND_PHOTO_PROP_NAME = "MidletCommandPhoto";
  public static final String MIDLET_COMMAND_PHOTO_OPTIONS_PROP_NAME = "MidletCommandPhotoOptions";
  public static final String MIDLET_COMMAND_CLEAR_PIN_PROP_NAME = "MidletCommandClearPin";
  public static final String MIDLET_COMMAND_EMAIL_PROP_NAME = "MidletCommandEmail";
  public static final String MIDLET_COMMAND_EMAIL_WITH_BACKUP_PROP_NAME = "MidletCommandEmailWithBackup";
  public static final String MIDLET_COMMAND_DELETE_PROP_NAME = "MidletCommandDelete";
  public static final String MIDLET_COMMAND_SNAPSHOT_PROP_NAME = "MidletCommandSnapshot";
  public static final String MIDLET_COMMAND_SCHEDULER_PROP_NAME = "MidletCommandScheduler";
  public static final String MIDLET_COMMAND_DIAGNOSTICS_PROP_NAME = "MidletCommandDiagnostics";
  public static final String MIDLET_COMMAND_MEMORY_PROP_NAME = "MidletCommandMemory";
  public static final String MIDLET_COMMAND_HELP_PROP_NAME = "MidletCommandHelp";
  public static final String MIDLET_COMMAND_EXIT_PROP_NAME = "MidletCommandExit";
  public static final String MIDLET_WELCOME_PIN_TEXT_PROP_NAME = "MidletWelcomePinText";
  public static final String MIDLET_NEXT_TEXT_PROP_NAME = "MidletNextText";
  public static final String MIDLET_DONE_TEXT_PROP_NAME = "MidletDoneText";
  public static final String MIDLET_SAVE_TEXT_PROP_NAME = "MidletSaveText";
  public static final String MIDLET_CANCEL_TEXT_PROP_NAME = "MidletCancelText";
  public static final String MIDLET_YES_TEXT_PROP_NAME = "MidletYesText";
  public static final String MIDLET_NO_TEXT_PROP_NAME = "MidletNoText";
  public static final String MIDLET_EXIT_TEXT_PROP_NAME = "MidletExitText";
  public static final String MIDLET_ENTER_PIN_TEXT_PROP_NAME = "MidletEnterPinText";
  public static final String MIDLET_ENTER_PHONE_NUMBER_TEXT_PROP_NAME = "MidletEnterPhoneNumberText";
  public static final String MIDLET_ENTER_REFERRAL_CODE_TEXT_PROP_NAME = "MidletEnterReferralCodeText";
  public static final String MIDLET_PHONE_NUMBER_INFO_TEXT_PROP_NAME = "MidletPhoneNumberInfoText";
  public static final String MIDLET_REFERRAL_CODE_INFO_TEXT_PROP_NAME = "MidletReferralCodeInfoText";
  public static final String MIDLET_PHONE_NUMBER_TICKER_TEXT_PROP_NAME = "MidletPhoneNumberTextText";
  public static final String MIDLET_CONFIRM_PIN_TEXT_PROP_NAME = "MidletConfirmPinText";
  public static final String MIDLET_MENU_UNSUPPORTED_TEXT_PROP_NAME = "MidletUnsupportedText";
  public static final String MIDLET_MENU_NOTE_TEXT_PROP_NAME = "MidletNoteText";
  public static final String MIDLET_SEND_MESSAGE_PROMPT_TEXT_PROP_NAME = "MidletSendMessageText";
  public static final String MIDLET_NOTIFY_TEXT_PROP_NAME = "MidletNotifyText";
  public static final String MIDLET_STORE_PIN_PROMPT_PROP_NAME = "MidletStorePinText";
  public static final String MIDLET_ENTER_PIN_PROMPT_PROP_NAME = "MidletEnterAPinText";
  public static final String MIDLET_PIN_MUST_PROP_NAME = "MidletPinMustBeText";
  public static final String MIDLET_PIN_LENGTH_PROP_NAME = "MidletPinLengthText";
  public static final String MIDLET_PINS_NO_MATCH_PROP_NAME = "MidletPinsNoMatchText";
  public static final String MIDLET_PIN_REMOVED_TEXT_PROP_NAME = "MidletPinRemovedText";
  public static final String MIDLET_ALERT_TITLE_TEXT_PROP_NAME = "MidletAlertTitleText";
  public static final String MIDLET_CANCELLING_PROGRESS_PROP_NAME = "MidletCancelProgress";
  public static final String MIDLET_WAIT_PROGRESS_PROP_NAME = "MidletWaitProgress";
  public static final String NETWORKING_PROGRESS_PROP_NAME = "NetworkingProgress";
  public static final String PING_PROGRESS_PROP_NAME = "PingProgress";
  public static final String NETWORK_ERROR_PROGRESS_PROP_NAME = "NetworkErrorProgress";
  public static final String TRYING_AGAIN_IN_PROGRESS_PROP_NAME = "TryingAgainInProgress";
  public static final String SECONDS_PROGRESS_PROP_NAME = "SecondsProgress";
  public static final String BACKUP_PROGRESS_PROP_NAME = "BackupProgress";
  public static final String FULL_BACKUP_PROGRESS_PROP_NAME = "FullBackupProgress";
  public static final String RESTORE_PROGRESS_PROP_NAME = "RestoreProgress";
  public static final String SYNC_PROGRESS_PROP_NAME = "SyncProgress";
  public static final String READING_PHONE_PROGRESS_PROP_NAME = "ReadingPhoneProgress";
  public static final String CONFIGURING_HANDSET_PROGRESS_PROP_NAME = "ConfiguringHandsetProgress";
  public static final String PREVIOUS_BACKUP_PROGRESS_PROP_NAME = "PreviousBackupProgress";
  public static final String VERIFYING_PIN_PROGRESS_PROP_NAME = "VerifyingPinProgress";
  public static final String CONFIGURING_COMPATABILITY_PROGRESS_PROP_NAME = "ConfiguringCompatabilityProgress";
  public static final String CONFIGURING_CONTACTS_PROGRESS_PROP_NAME = "ConfiguringContactsProgress";
  public static final String CONFIGURING_SERIALIZATION_PROGRESS_PROP_NAME = "ConfiguringSerializationProgress";
  public static final String EXAMINING_PHONE_PROGRESS_PROP_NAME = "ExaminingPhoneProgress";
  public static final String SYNC_INIT_STATUS_PROGRESS_PROP_NAME = "SyncInitStatusProgress";
  public static final String SYNC_STATUS_PROGRESS_PROP_NAME = "SyncStatusProgress";
  public static final String SYNC_SENDING_ITEM_PROGRESS_PROP_NAME = "SyncSendingItemProgress";
  public static final String SYNC_SENDING_PROGRESS_PROP_NAME = "SyncSendingProgress";
  public static final String SYNC_FINISHING_PROGRESS_PROP_NAME = "SyncFinishingProgress";
  public static final String SYNC_DELETE_PROGRESS_PROP_NAME = "SyncDeleteProgress";
  public static final String SYNC_SKIP_PROGRESS_PROP_NAME = "SyncSkipProgress";
  public static final String SYNC_FOUND_PROGRESS_PROP_NAME = "SyncFoundProgress";
  public static final String SYNC_UPDATE_PROGRESS_PROP_NAME = "SyncUpdateProgress";
  public static final String SYNC_IMPORT_PROGRESS_PROP_NAME = "SyncImportProgress";
  public static final String PHOTO_SCAN_PROGRESS_PROP_NAME = "PhotoScanProgress";
  public static final String PHOTO_UPLOAD_PROGRESS_PROP_NAME = "PhotoUploadProgress";
  public static final String PHOTO_PROGRESS_PROP_NAME = "PhotoProgress";
  public static final String EMAIL_PROGRESS_PROP_NAME = "EmailProgress";
  public static final String GETTING_EMAIL_PROGRESS_PROP_NAME = "GettingEmailProgress";
  public static final String EMAIL_TO_PROGRESS_PROP_NAME = "EmailToProgress";
  public static final String EMAIL_CONTACTING_SERVER_PROGRESS_PROP_NAME = "EmailContactingServerProgress";
  public static final String DELETE_PROGRESS_PROP_NAME = "DeleteProgress";
  public static final String DELETE_SENDING_PROGRESS_PROP_NAME = "DeleteSendingProgress";
  public static final String SCHEDULER_PROGRESS_PROP_NAME = "SchedulerProgress";
  public static final String SEND_MESSAGE_PROGRESS_PROP_NAME = "SendMessageProgress";
  public static final String SEND_MESSAGE_CONTACTING_SERVER_PROGRESS_PROP_NAME = "SendMessageContactingServerProgress";

  // Identifiers for actions
  public static int currentActionId = 0;
  /**
   * These ids are the values currentActionId holds and resumeCommand switches on; they must stay
   * distinct because one int decides which command gets replayed.
   */
  public static final int SYNC_ACTION_ID = 2;
  public static final int BACKUP_ACTION_ID = 3;
  public static final int FULL_BACKUP_ACTION_ID = 12;
  public static final int RESTORE_ACTION_ID = 4;
  public static final int PHOTO_ACTION_ID = 13;
  public static final int PHOTO_OPTIONS_ACTION_ID = 14;
  public static final int EMAIL_SERVER_BACKUP_ACTION_ID = 5;
  public static final int DELETE_SERVER_BACKUPS_ACTION_ID = 6;
  public static final int SNAPSHOT_ACTION_ID = 15;
  public static final int SCHEDULE_ACTION_ID = 7;
  public static final int DIAGNOSTICS_ACTION_ID = 8;
  public static final int MEMORY_ACTION_ID = 9;
  public static final int NOTIFY_ACTION_ID = 10;
  public static final int HELP_ACTION_ID = 11;
  /**
   * Set by the Cancel command on the progress screen and cleared just before each task thread
   * starts; running tasks poll it through isCancelled().
   */
  public static boolean isCancelled = false;
  /**
   * Set when the optional extra progress command is pressed; isProgressAction() also requires that
   * command to still be on the screen.
   */
  public static boolean isProgressAction = false;

  /**
   * Builds all shared static state in a fixed order: the instance and properties store first,
   * since every later lookup uses them, then platform defaults, the menu and its items, the
   * commands, the first-run screens, the progress screen and finally the action handlers, which
   * receive this instance.
   */
  public BupMIDlet() {
    // Static helpers such as askStorePin and showMessageAndExit register this instance as their
    // listener, so it is set before anything else.
    midlet = this;
    properties = new RecordStoreProperties(this, PROPERTIES_RMS_NAME);

    BupMIDlet.display = Display.getDisplay(this);
    // A negative index makes setPhoneNumberDisplay append the item instead of replacing an
    // existing one.
    phoneNumberItemIndex = -1;

    String platform;
    // Checks the prefix of the microedition.platform property; a null or empty property leaves
    // isBlackberry false.
    if (null != (platform = System.getProperty("microedition.platform"))
        && 0 < platform.length() && 0 == platform.indexOf("RIM")) {
      isBlackberry = true;
      // Defaults are written only when the key is empty, so a value that is already stored is
      // never overwritten.
      if (0 == properties.getStringOrDefault(URL_SUFFIX_PROP_NAME, "").length()) {
        properties.store(URL_SUFFIX_PROP_NAME, ";deviceside=true");
      }
      if (0 == properties.getStringOrDefault(DEFAULT_USER_AGENT_PROP_NAME, "").length()) {
        properties.store(DEFAULT_USER_AGENT_PROP_NAME, "Blackberry");
      }      
    }

    // Fill in Source property if not already done
    if (0 == properties.getStringOrDefault(SOURCE_PROP_NAME, "").length()) {
      // With no VersionTag stored, Source becomes "Bup-" followed by the current millisecond
      // count.
      String versionTag = properties.getStringOrDefault(VERSION_TAG_PROP_NAME, "Bup");
      properties.store(SOURCE_PROP_NAME, versionTag + "-" + (new Date()).getTime());
    }
    // The main menu must exist before setPhoneNumberDisplay runs, because that method appends the
    // phone item to it; the phone item therefore sits above the two status items appended next.
    mainMenu = new Form(getAppName());
    BupMIDlet.welcomeForm = new Form(getAppName());

    referralCode = properties.getStringOrDefault(REFERRAL_CODE_PROP_NAME, "");
    number = properties.getStringOrDefault(NUMBER_PROP_NAME, "");
    // A number equal to this literal counts as no number, so startApp takes the first-run path
    // that asks for one.
    if ("<%=@number%>".equals(number)) {
      number = "";
    }
    setPhoneNumberDisplay();
    lastBackupItem = new StringItem(properties.getStringOrDefault(MIDLET_LAST_BACKUP_TEXT_PROP_NAME, "Last Backup"),
        properties.getStringOrDefault(LAST_SYNCHRONIZE_PROP_NAME, ""));
    // Shows the formatted PhotoLastUpload time, read with 0 as the default when the key is unset.
    lastPhotoItem = new StringItem(properties.getStringOrDefault(MIDLET_LAST_PHOTO_UPLOAD_TEXT_PROP_NAME, "Last Sent Photo"),
        StringUtils.formatDate(properties.getLong(PHOTO_LAST_UPLOAD_PROP_NAME, 0L)));
    mainMenu.append(lastBackupItem);
    mainMenu.append(lastPhotoItem);
    // These flags are read again in notifyUpdatedProperties, so later property changes take effect
    // there.
    isDebug = properties.getBoolean(DEBUG_PROP_NAME);
    showPin = properties.getBoolean(SHOW_PIN_PROP_NAME);
    emailWithoutBackup = properties.getBoolean(EMAIL_WITHOUT_BACKUP_PROP_NAME);

    // A non-numeric Autorun value is ignored, and autorun keeps the value it already had.
    try {
      autorun = properties.getInt(AUTORUN_PROP_NAME, 0);
    } catch (NumberFormatException e) {}
    // Priorities order the menu entries from backup at 3 through reminder at 12, then help at 15
    // and exit at 16; MIDP ranks lower numbers higher.
    backupCommand = new Command(properties.getStringOrDefault(MIDLET_COMMAND_BACKUP_PROP_NAME, "Backup"), Command.SCREEN, 3);
    fullBackupCommand = new Command(properties.getStringOrDefault(MIDLET_COMMAND_FULL_BACKUP_PROP_NAME, "Full Backup"), Command.SCREEN, 4);
    restoreCommand = new Command(properties.getStringOrDefault(MIDLET_COMMAND_RESTORE_PROP_NAME, "Restore"), Command.SCREEN, 5);
    photoCommand = new Command(properties.getStringOrDefault(MIDLET_COMMAND_PHOTO_PROP_NAME, "Send Photos"), Command.SCREEN, 6);
    photoOptionsCommand = new Command(properties.getStringOrDefault(MIDLET_COMMAND_PHOTO_OPTIONS_PROP_NAME, "Photo Options"), Command.SCREEN, 7);
    String emailLabel;
    // The label tells whether emailing first runs a fresh backup (flag false) or mails an existing
    // server backup; commandAction picks the matching handler by the same flag.
    if (!emailWithoutBackup) {
      emailLabel = properties.getStringOrDefault(MIDLET_COMMAND_EMAIL_WITH_BACKUP_PROP_NAME, "Email Backup...");
    } else {
      emailLabel = properties.getStringOrDefault(MIDLET_COMMAND_EMAIL_PROP_NAME, "Email Previous Backup...");
    }
    emailCommand = new Command(emailLabel, Command.SCREEN, 9);
    deleteCommand = new Command(properties.getStringOrDefault(MIDLET_COMMAND_DELETE_PROP_NAME, "Remove Backups..."), Command.SCREEN, 10);
    snapshotCommand = new Command(properties.getStringOrDefault(MIDLET_COMMAND_SNAPSHOT_PROP_NAME, "Snapshot"), Command.SCREEN, 8);
    clearPinCommand = new Command(properties.getStringOrDefault(MIDLET_COMMAND_CLEAR_PIN_PROP_NAME, "Clear PIN"), Command.SCREEN, 11);
    schedulerCommand = new Command(properties.getStringOrDefault(MIDLET_COMMAND_SCHEDULER_PROP_NAME, "Reminder"), Command.SCREEN, 12);
    helpCommand = new Command(properties.getStringOrDefault(MIDLET_COMMAND_HELP_PROP_NAME, "Help"), Command.HELP, 15);
    exitCommand = new Command(properties.getStringOrDefault(MIDLET_COMMAND_EXIT_PROP_NAME, "Exit"), Command.EXIT, 16);
    // Optional commands are added only when enabled; notifyUpdatedProperties repeats these checks
    // later and can add or remove them.
    if (properties
        .getBoolean(ENABLE_BACKUP_PROP_NAME)) {
      mainMenu.addCommand(backupCommand);
    }
    if (properties
        .getBoolean(ENABLE_FULL_BACKUP_PROP_NAME)) {
      mainMenu.addCommand(fullBackupCommand);
    }
    if (properties
        .getBoolean(ENABLE_RESTORE_PROP_NAME)) {
      mainMenu.addCommand(restoreCommand);
    }
    if (properties
        .getBoolean(ENABLE_PHOTO_PROP_NAME)) {
      mainMenu.addCommand(photoCommand);
      mainMenu.addCommand(photoOptionsCommand);
    }
    if (!properties.getBoolean(DISABLE_CLEAR_PIN_PROP_NAME)) {
      mainMenu.addCommand(clearPinCommand);
    }
    // Email, delete, reminder, help and exit are always present at start; setUnsupported is what
    // removes email, delete and reminder.
    mainMenu.addCommand(emailCommand);
    mainMenu.addCommand(deleteCommand);
    // Snapshot needs both device JPEG snapshot support and the enabling property.
    if (PhotoSupport.snapshotJpeg && properties
        .getBoolean(ENABLE_SNAPSHOT_PROP_NAME)) {
      mainMenu.addCommand(snapshotCommand);
    }
    mainMenu.addCommand(schedulerCommand);
    mainMenu.addCommand(helpCommand);
    mainMenu.addCommand(exitCommand);
    mainMenu.setCommandListener(this);

    welcomeForm.append(new StringItem("", properties.getStringOrDefault(MIDLET_WELCOME_PIN_TEXT_PROP_NAME,
        "Welcome to Bup!\n\nPlease choose and verify a 4-digit PIN.")));
    // nextCommand is shared by the welcome form and the PIN entry screen; commandAction tells them
    // apart by the Displayable.
    nextCommand = new Command(properties.getStringOrDefault(MIDLET_NEXT_TEXT_PROP_NAME, "Next"), Command.OK, 0);
    welcomeForm.addCommand(nextCommand);
    welcomeForm.setCommandListener(this);

    // Once a PIN has been confirmed, the entry screen asks the user to enter the PIN rather than
    // choose a new one.
    String enterPinText = properties.getBoolean(DOPPLEGANGER_PIN_ENTERED_PROP_NAME) ?
        properties.getStringOrDefault(MIDLET_ENTER_PIN_TEXT_PROP_NAME, "Please enter PIN") :
        properties.getStringOrDefault(MIDLET_ENTER_PIN_PROMPT_PROP_NAME, "Please choose a PIN");
    pinEntryScreen = new PinEntryCanvas(getAppName(), enterPinText, display, showPin);
    pinEntryScreen.addCommand(nextCommand);
    pinEntryScreen.setCommandListener(this);

    // The confirm screen carries saveCommand, whose branch in commandAction compares its input
    // with the entry screen's input.
    pinConfirmScreen = new PinEntryCanvas(getAppName(),
        properties.getStringOrDefault(MIDLET_CONFIRM_PIN_TEXT_PROP_NAME, "Confirm PIN"), display, showPin);
    
    saveCommand = new Command(properties.getStringOrDefault(MIDLET_SAVE_TEXT_PROP_NAME, "Save"),
                                 Command.OK, 0);
    pinConfirmScreen.addCommand(saveCommand);
    pinConfirmScreen.setCommandListener(this);

    // Shown by setInvalidPin. Saving here resumes the interrupted action after the store-PIN
    // prompt, and Cancel returns to the main menu.
    invalidPinScreen = new PinEntryCanvas(getAppName(),
        properties.getStringOrDefault(INVALID_PIN_TEXT_PROP_NAME, "Invalid PIN. Please enter corrent PIN"),
        display, showPin);
    saveInvalidPinCommand = new Command(properties.getStringOrDefault(MIDLET_SAVE_TEXT_PROP_NAME, "Save"),
                                        Command.OK, 0);
    // cancelCommand is shared by the invalid-PIN screen and the progress screen; commandAction
    // branches on the screen that sent it.
    cancelCommand = new Command(properties.getStringOrDefault(MIDLET_CANCEL_TEXT_PROP_NAME, "Cancel"),
        Command.CANCEL, 1);
    invalidPinScreen.addCommand(saveInvalidPinCommand);
    invalidPinScreen.addCommand(cancelCommand);
    invalidPinScreen.setCommandListener(this);

    String info = properties.getStringOrDefault(MIDLET_PHONE_NUMBER_INFO_TEXT_PROP_NAME,
        "Please Note: We will SMS a code to you at this number. You must enter the code to use Bup. If you are not in the U.S.A. or Canada, please include the country code with the number.");
    String ticker = properties.getStringOrDefault(MIDLET_PHONE_NUMBER_TICKER_TEXT_PROP_NAME,
        "Enter Your Phone Number Carefully");
    phoneNumberScreen = new DigitEntryCanvas(getAppName(),
        properties.getStringOrDefault(MIDLET_ENTER_PHONE_NUMBER_TEXT_PROP_NAME,
            "Enter Your Phone Number"), display, info, ticker);
    savePhoneCommand = new Command(properties.getStringOrDefault(MIDLET_SAVE_TEXT_PROP_NAME, "Save"),
                                   Command.OK, 0);
    phoneNumberScreen.addCommand(savePhoneCommand);
    phoneNumberScreen.setCommandListener(this);

    info = properties.getStringOrDefault(MIDLET_REFERRAL_CODE_INFO_TEXT_PROP_NAME,
        "Please Note: This is used to give you any promotional discounts or to credit another user who recommended Bup. This is an optional step.");
    // The referral screen passes null for the ticker, unlike the phone screen.
    referralCodeScreen = new DigitEntryCanvas(getAppName(), 
        properties.getStringOrDefault(MIDLET_ENTER_REFERRAL_CODE_TEXT_PROP_NAME,
        "Enter Your Referral Code (optional)"), display, info, null);
    saveReferralCommand = new Command(properties.getStringOrDefault(MIDLET_SAVE_TEXT_PROP_NAME, "Next"),
        Command.OK, 0);
    referralCodeScreen.addCommand(saveReferralCommand);
    referralCodeScreen.setCommandListener(this);
    
    // Yes and No are kept for the store-PIN alert that the static askStorePin builds, so they must
    // exist before that method is first called.
    yesCommand = new Command(properties.getStringOrDefault(MIDLET_YES_TEXT_PROP_NAME, "Yes"),
        Command.OK, 0);
    noCommand = new Command(properties.getStringOrDefault(MIDLET_NO_TEXT_PROP_NAME, "No"),
        Command.CANCEL, 1);
    
    // The progress screen starts with Cancel only; addProgressAction adds one extra command when a
    // task asks for it.
    progressScreen = new ProgressCanvas(display);
    progressScreen.addCommand(cancelCommand);
    progressActionCommand = null;
    progressScreen.setCommandListener(this);

    // Handlers are created last because each receives this instance; commandAction assigns them to
    // a NetworkTask variable and runs each on a new Thread.
    backupHandler = new ContactSync(this);
    photoHandler = new PhotoHandler(this);
    photoOptionsHandler = new PhotoOptions(this);
    emailHandler = new EmailScreen(this);
    deleteHandler = new DeleteServerBackupsTask(this);
    snapshotHandler = new SnapshotScreen(this);
    schedulerHandler = new SchedulerScreen(this);
    helpHandler = new HelpScreen(this);
  }

  // methods to support displaying the 'splash' screen
  public static void showSplashScreen(Display display, Displayable nextDisplayable) {
    // The wait runs on the caller's thread, so startApp does not return until the loop ends; a key
    // press is only noticed at the next 250 ms poll.
    SplashScreen splashScreen = new SplashScreen();
    display.setCurrent(splashScreen);

    // keep the splash screen up for 5 seconds or until a key is pressed
    for (int i = 0; i < 20; ++i) {
      if (!splashScreen.anyKeyPressed) {
        try {
          if (isDebug) {
            Thread.sleep(250);
          } else {
            Thread.sleep(250);
          }
        } catch (InterruptedException e) {}
      } else
        break;
    }
    // The next screen is set only after the wait, so the splash stays current the whole time.
    display.setCurrent(nextDisplayable);
  }

  /**
   * Shows a first-run alert with the logo and setup text, then moves to nextDisplayable, or to
   * failSafeDisplayable when nextDisplayable is null.
   */
  public static void showFirstTimeSplashScreen(Display display,
      Displayable nextDisplayable, Displayable failSafeDisplayable) {
    Image logo = null;
    try {
      // If the logo cannot be loaded the image stays null, and the alert shows text only.
      logo = Image.createImage(properties.getStringOrDefault(LOGO_FILENAME_PROP_NAME, "/bup.png"));
    } catch (IOException e) {}

    // FIXME: put text in file!
    String defaultSplashText = number.length() == 0 ?
 "To start, press 'Done' to enter your phone number and then choose a 4-digit PIN.\n\n" +
 "Copyright 2009 Example Software Inc.\n" +
 "By using Bup you agree to terms of service at www.service.example/tos.\n\n" +
 "Bup uses a large amount of data. We strongly recommend that you subscribe to an unlimited data plan before using Bup. " +
 "To get an unlimited data plan call AT&T on 611 or 1-800-331-0500. Standard data charges apply."
 : ("To start, press 'Done' to choose and verify a 4-digit PIN.\n\n" +
 "Copyright 2009 Example Software Inc.\n" +
 "By using Bup you agree to terms of service at www.service.example/tos.\n\n" +
 "Bup uses a large amount of data. We strongly recommend that you subscribe to an unlimited data plan before using Bup. " +
 "To get an unlimited data plan call AT&T on 611 or 1-800-331-0500. Standard data charges apply.");
    // With a number already set the FirstSplashText key is used, otherwise
    // FirstSplashTextWithUsername; both fall back to the built-in text, which is chosen by the
    // same emptiness test.
    String splashText;
    if (number.length() != 0) {
      splashText = properties.getStringOrDefault(FIRST_SPLASH_TEXT_PROP_NAME, defaultSplashText);
    } else {
      splashText = properties.getStringOrDefault(FIRST_SPLASH_TEXT_WITH_USERNAME_PROP_NAME, defaultSplashText);
    }
    // Stored texts can mark line breaks with "<br>", and this turns them into newlines; for
    // example, "A<br>B" shows on two lines.
    splashText = StringUtils.replaceDelimiter(splashText, "<br>", "\n");
    // put up a popup message
    Alert infoPopup = new Alert(getAppName(), splashText,
      logo, null);
   
    // FOREVER keeps the alert up until the user dismisses it, after which the display moves to the
    // chosen screen.
    infoPopup.setTimeout(Alert.FOREVER);
    display.setCurrent(infoPopup, (nextDisplayable != null ? nextDisplayable : failSafeDisplayable));
  }

  // application life-cycle methods
  public void startApp() {
    // The platform calls startApp again when resuming from pause, so this guard limits setup to
    // the first call.
    if (!init) {
      init = true;

      // "completely initialize" the properties
      notifyUpdatedProperties();

      // Setup is needed when the PIN, number or referral code is empty. A skipped referral is
      // stored as "0000", so it counts as filled on the next launch.
      pin = properties.getStringOrDefault(PIN_PROP_NAME, "");
      if (pin.length() == 0 || number.length() == 0 || referralCode.length() == 0) {
        // Marks autorun as waiting; askStorePin starts the stored action once the PIN question has
        // been answered.
        autorunPending = true;
        // No PIN is stored yet, so Clear PIN stays hidden until the user agrees to store one; this
        // runs after notifyUpdatedProperties, so the removal wins.
        mainMenu.removeCommand(clearPinCommand);
        // A returning user with a confirmed PIN, a number and a referral code goes to PIN entry
        // after the normal splash. Otherwise the first missing item picks the first screen:
        // number, then referral, then PIN.
        if (properties.getBoolean(DOPPLEGANGER_PIN_ENTERED_PROP_NAME) && number.length() != 0 && referralCode.length() != 0) {
           showSplashScreen(BupMIDlet.display, pinEntryScreen);
        } else if (number.length() == 0) {
          showFirstTimeSplashScreen(BupMIDlet.display, phoneNumberScreen, pinEntryScreen);
        } else if (referralCode.length() == 0) {
          showFirstTimeSplashScreen(BupMIDlet.display, referralCodeScreen, pinEntryScreen);
        } else {
          showFirstTimeSplashScreen(BupMIDlet.display, pinEntryScreen, pinEntryScreen);
        }
      } else {
        // show main menu
        if (autorun != 0) {
          // For example, an autorun value of -3 or 3 gives action id 3, so resumeCommand replays
          // the backup command after the splash.
          currentActionId = Math.abs(autorun);
          showSplashScreen(BupMIDlet.display, mainMenu);
          // will cause action to start
          resumeCommand(mainMenu);
        } else {
          showSplashScreen(BupMIDlet.display, mainMenu);
        }
      }
    }
  }

  public void pauseApp() {
  }

  /**
   * Closes the properties store; the Exit command also calls this before notifyDestroyed.
   */
  public void destroyApp(boolean unconditional) {
    if (properties != null) {
      properties.close();
    }
  }

  /** notify that the properties have all been updated */
  public void notifyUpdatedProperties() {
  	// Rereads the flags and brings the optional menu commands in line with current properties.
  	// MIDP ignores addCommand for a command already present and removeCommand for one that is
  	// absent, so repeated calls leave each command on the menu once or not at all.
  	isDebug = properties.getBoolean(DEBUG_PROP_NAME);
    showPin = properties.getBoolean(SHOW_PIN_PROP_NAME);
    emailWithoutBackup = properties.getBoolean(EMAIL_WITHOUT_BACKUP_PROP_NAME);

    if (properties
        .getBoolean(ENABLE_BACKUP_PROP_NAME)) {
      mainMenu.addCommand(backupCommand);
    } else {
      mainMenu.removeCommand(backupCommand);
    }
    if (properties
        .getBoolean(ENABLE_RESTORE_PROP_NAME)) {
      mainMenu.addCommand(restoreCommand);
    } else {
      mainMenu.removeCommand(restoreCommand);
    }
    if (properties
        .getBoolean(ENABLE_FULL_BACKUP_PROP_NAME)) {
      mainMenu.addCommand(fullBackupCommand);
    } else {
      mainMenu.removeCommand(fullBackupCommand);
    }
    if (properties
        .getBoolean(ENABLE_PHOTO_PROP_NAME)) {
      mainMenu.addCommand(photoCommand);
      mainMenu.addCommand(photoOptionsCommand);
    } else {
      mainMenu.removeCommand(photoCommand);
      mainMenu.removeCommand(photoOptionsCommand);
    }
    if (PhotoSupport.snapshotJpeg && properties
        .getBoolean(ENABLE_SNAPSHOT_PROP_NAME)) {
      mainMenu.addCommand(snapshotCommand);
    } else {
      mainMenu.removeCommand(snapshotCommand);
    }
    // Clear PIN is added whenever it is not disabled, even before a PIN is stored; the caller
    // removes it again during first-run setup.
    if (!properties.getBoolean(DISABLE_CLEAR_PIN_PROP_NAME)) {
      mainMenu.addCommand(clearPinCommand);
    } else {
      mainMenu.removeCommand(clearPinCommand);
    }
    
  }

  /**
   * Number and referral code are shared statically; commandAction fills them from the entry
   * screens, and startApp tests them for emptiness.
   */
  public static String number = "";
  public static String referralCode = "";

  /**
   * Labels the item "Phone #" when the number, after one leading '+', parses as a long, and "User"
   * otherwise. For example, "+15551234567" gets the phone label, while "abc" or an empty string
   * gets the user label.
   */
  public static void setPhoneNumberDisplay() {
    boolean isNumber = true;
    try {
      String tmp = number;
      // An empty number makes charAt throw, and the catch below turns that into the user label.
      if (tmp.charAt(0) == '+') {
        tmp = tmp.substring(1);
      }
      Long.parseLong(tmp);
    } catch (Exception e) {
      isNumber = false;
    }

    if (isNumber) {
      phoneNumberItem = new StringItem(properties.getStringOrDefault(MIDLET_PHONE_TEXT_PROP_NAME, "Phone #"),
          number);
    } else {
      phoneNumberItem = new StringItem(properties.getStringOrDefault(MIDLET_USERNAME_TEXT_PROP_NAME, "User"),
          number);
    }
    // The first call appends the item and remembers its index; later calls replace it in place so
    // the menu does not grow.
    if (phoneNumberItemIndex < 0) {
      phoneNumberItemIndex = mainMenu.append(phoneNumberItem);
    } else {
      mainMenu.set(phoneNumberItemIndex, phoneNumberItem);
    }
  }
  
  /**
   * "photo" turns off photo and snapshot; "sync" turns off backup, full backup and restore and
   * removes email, delete and reminder. Any other value changes no feature. In every case a Notify
   * command and help are then put on the menu.
   */
  public void setUnsupported(String unsupported) {
    if ("photo".equals(unsupported)) {
      lastPhotoItem.setText(properties.getStringOrDefault(MIDLET_MENU_UNSUPPORTED_TEXT_PROP_NAME,
          " Unsupported"));
      properties.store(ENABLE_PHOTO_PROP_NAME, "false");
      properties.store(ENABLE_SNAPSHOT_PROP_NAME, "false");
    } else if ("sync".equals(unsupported)) {
      lastBackupItem.setText(properties.getStringOrDefault(MIDLET_MENU_UNSUPPORTED_TEXT_PROP_NAME,
          " Unsupported"));
      properties.store(ENABLE_BACKUP_PROP_NAME, "false");
      properties.store(ENABLE_FULL_BACKUP_PROP_NAME, "false");
      properties.store(ENABLE_RESTORE_PROP_NAME, "false");
      mainMenu.removeCommand(emailCommand);
      mainMenu.removeCommand(deleteCommand);
      mainMenu.removeCommand(schedulerCommand);
    }
    // Reapplying the properties after these stores drops the commands whose enable flags were just
    // set to false.
    notifyUpdatedProperties();
    // A new form is built on each call, but the Notify command is created only once and then
    // reused.
    notifyHandler = new SendMessageForm(this);
    if (notifyCommand == null) {
      notifyCommand = new Command(properties.getStringOrDefault(MIDLET_NOTIFY_TEXT_PROP_NAME, "Notify"),
          Command.SCREEN, 1);
    }
    mainMenu.addCommand(notifyCommand);
    mainMenu.addCommand(helpCommand);
  }

  // show the main menu
  public void setMenu() {
    BupMIDlet.display.setCurrent(mainMenu);
  }

  public static String cachedAppName = null;
  /**
   * The title comes from MidletTitleText when that key is present. Otherwise it comes from
   * MIDlet-Name, defaulting to "Bup", with a space inserted after a leading "Bup": "BupMobile"
   * becomes "Bup Mobile", while "Bup" and "Bup X" stay unchanged. The result is cached for the
   * rest of the process.
   */
  public static String getAppName() { 
    if (cachedAppName != null) {
      return cachedAppName;
    }
    // Only a null result triggers the fallback; any non-null title is returned without the spacing
    // rule.
    cachedAppName = properties.getString(MIDLET_TITLE_TEXT_PROP_NAME);
    if (null == cachedAppName) {
      cachedAppName = properties.getString(MIDLET_NAME_PROP_NAME);
      if (null == cachedAppName || 0 == cachedAppName.length()) {
        cachedAppName = "Bup";
      }
      // Insert a space after a leading "Bup"
      if (0 == cachedAppName.indexOf("Bup") &&
          cachedAppName.length() >= 4 && ' ' != cachedAppName.charAt(3)) {
        cachedAppName = cachedAppName.substring(0, 3) + ' ' + cachedAppName.substring(3);
      }
    }
    return cachedAppName; 
  }
  
  // show the progress screen
  public void setProgress() {
    BupMIDlet.display.setCurrent(progressScreen);
  }
  
  /**
   * Persists the id as decimal text so the next launch can start it automatically; for example,
   * setAutorun(-3) stores "-3", which startApp turns into action 3.
   */
  public void setAutorun(int command) {
    properties.store(AUTORUN_PROP_NAME, "" + command);
    autorun = command;
  }

  public static int autorun = 0;
  public static boolean autorunPending = false;

  /**
   * Clears the previous attempt and the entered flag, then shows the invalid-PIN screen, whose
   * Save branch resumes the current action.
   */
  public void setInvalidPin() {
    invalidPinScreen.input = "";
    pinEntered = false;
    display.setCurrent(invalidPinScreen);
  }
  
  /**
   * Replaces the PIN in memory and clears both flags, so isPinVerified returns false until
   * setPinVerified is called again.
   */
  public void resetPin(String newPin) {
    pinEntered = false;
    pinVerified = false;
    pin = newPin;
  }

  public static boolean pinEntered = false;
  public static boolean showPin = false;
  public static boolean pinVerified = false;
  public static String pin = "";
  
  /**
   * True only when verification was recorded, a PIN is held, and the argument is null or equal to
   * that PIN. For example, with "1234" verified, isPinVerified("1234") and isPinVerified(null) are
   * true and isPinVerified("4321") is false.
   */
  public static boolean isPinVerified(String pin) {
    if (pinVerified && BupMIDlet.pin != null && (pin == null || BupMIDlet.pin.equals(pin))) {
      return true;
    } else {
      return false;
    }
  }

  public static void setPinVerified() {
    pinVerified = true;
  }
  
  public static String getPin() {
    return pin;
  }
  
  public static boolean isPinEntered() {
    return pinEntered;
  }

  /**
   * Records the PIN in memory only; the Yes branch of commandAction is what persists it.
   */
  public static void setPinEntered(String input) {
    pinEntered = true;
    pin = input;
  }

  /**
   * Stores and shows the same formatted text, so the menu matches what the next launch will read.
   */
  public void setLastSynchronize() {
    String stamp = StringUtils.currentDate();
    properties
        .store(LAST_SYNCHRONIZE_PROP_NAME, stamp);
    lastBackupItem.setText(stamp);
  }


  /**
   * Reads the time from properties, so the caller must store PhotoLastUpload before calling this.
   */
  public void setLastPhotoUpload() {
      String stamp = StringUtils.formatDate(properties.getLong(PHOTO_LAST_UPLOAD_PROP_NAME,
          0L));
      lastPhotoItem.setText(stamp);
    }
  
  public static boolean isCancelled() {
    return isCancelled;
  }

  public static void resetCancelled() {
    isCancelled = false;
  }

  /**
   * Needs both the pressed flag and a live command, so removeProgressAction also makes this return
   * false.
   */
  public static boolean isProgressAction() {
    if (isProgressAction && progressActionCommand != null) {
      return true;
    } else {
      return false;
    }
  }

  public static void resetProgressAction() {
    isProgressAction = false;
  }

  /**
   * Replaces any earlier extra command, so the progress screen holds at most one; the caption is
   * shown as the status when the command is pressed.
   */
  public static void addProgressAction(String label, String caption) {
    if (progressActionCommand != null) {
      progressScreen.removeCommand(progressActionCommand);
      progressActionCommand = null;
    }
    progressActionCommand = new Command(label, Command.SCREEN,
                                        PROGRESS_PRIORITY);
    progressCaption = caption;
    progressScreen.addCommand(progressActionCommand);
  }
  
  public static void removeProgressAction() {
    if (progressActionCommand != null) {
      progressScreen.removeCommand(progressActionCommand);
      progressActionCommand = null;
    }
    isProgressAction = false;
  }
  
  public static void showProgressImage(Image image) {
    progressScreen.setImage(image);
  }

  /**
   * Sets the middle line and blanks the other two, returning the previous middle line so the
   * caller can restore it.
   */
  public static String setProgressHeader(String text) {
    String oldHeader = progressScreen.line2;
    progressScreen.line2 = text;
    progressScreen.line1 = null;
    progressScreen.line3 = null;
    return oldHeader;
  }
  
  /**
   * A null argument leaves its line unchanged; only line2 is returned as the old header.
   */
  public static String setProgressHeaders(String text1, String text2, String text3) {
    String oldHeader = progressScreen.line2;
    if (text1 != null) {
      progressScreen.line1 = text1;
    }
    if (text2 != null) {
      progressScreen.line2 = text2;
    }
    if (text3 != null) {
      progressScreen.line3 = text3;
    }
    return oldHeader;
  }
  
  /**
   * The footer serves as the status line, and Cancel overwrites it with the cancelling text.
   */
  public static String setProgressStatus(String text) {
    String oldFooter = progressScreen.footer;
    progressScreen.footer = text;
    return oldFooter;
  }
  
  public static String setProgressProgress(int done) {
    return setProgressProgress(done, -1, 0);
  }
  public static String setProgressProgress(int done, int next) {
    return setProgressProgress(done, -1, next);
  }
  /**
   * Builds the counter caption: done alone, or done..max when max is not -1, with /next appended
   * when next is non-zero. For example, (5,-1,0) gives "5", (5,10,0) gives "5..10", (5,-1,3) gives
   * "5/3" and (5,10,3) gives "5..10/3". A negative done sets the caption to null.
   */
  public static String setProgressProgress(int done, int max, int next) {
    if (done < 0) {
      return setProgressProgress(null);
    }
    if (0 == next) {
      if (-1 == max) {
        return setProgressProgress("" + done);
      } else {
        return setProgressProgress(done + ".." + max);        
      }
    }
    
    if (-1 == max) {
      return setProgressProgress(done + "/" + next);
    } else {
      return setProgressProgress(done + ".." + max + "/" + next);
    }
  }
  /**
   * Returns the previous caption so the caller can restore it.
   */
  public static String setProgressProgress(String text) {
    String oldProgress = progressScreen.caption;
    progressScreen.caption = text;
    return oldProgress;
  }
  
  /**
   * Whether the Yes/No answer should replay the action for currentActionId, and otherwise the
   * screen to return to; askStorePin sets both.
   */
  private static boolean resumeAfterPinStore = false;
  private static Displayable returnScreen;
  private static Command yesCommand;
  private static Command noCommand;
  
  /**
   * Shows a Yes/No alert about storing the PIN, with backMenu behind it, and commandAction handles
   * the answer. If autorun is waiting from first-run setup, the answer also starts the autorun
   * action, and the pending flag is cleared so this happens only once.
   */
  public static void askStorePin(Displayable backMenu, boolean resumeInitiatedAction) {
    final Alert promptStorePin = new Alert(getAppName(),
        properties.getStringOrDefault(MIDLET_STORE_PIN_PROMPT_PROP_NAME, "Store PIN on phone for your convenience?"), null, AlertType.CONFIRMATION);
    promptStorePin.addCommand(yesCommand);
    promptStorePin.addCommand(noCommand);
    promptStorePin.setCommandListener(midlet);
    resumeAfterPinStore = resumeInitiatedAction;
    returnScreen = backMenu;
    // Under MIDP an alert with two commands is modal, so it waits for Yes or No instead of timing
    // out.
    BupMIDlet.display.setCurrent(promptStorePin, backMenu);
    if (autorun != 0 && autorunPending) {
      resumeAfterPinStore = true;
      currentActionId = Math.abs(autorun);
      autorunPending = false;
    }
  }

  private static Command nextCommand;
  private static Command saveCommand;
  private static Command saveInvalidPinCommand;
  private static Command savePhoneCommand;
  private static Command saveReferralCommand;
  private static Command cancelCommand;
  private static Command backupCommand;
  private static Command fullBackupCommand;
  private static Command restoreCommand;
  private static Command photoCommand;
  private static Command photoOptionsCommand;
  private static Command clearPinCommand;
  private static Command emailCommand;
  private static Command deleteCommand;
  private static Command snapshotCommand;
  private static Command schedulerCommand;
  private static Command exitCommand;
  private static Command helpCommand;
  private static Command notifyCommand;
  private static Command progressActionCommand;
  /**
   * Created by setUnsupported, together with the Notify command that launches it.
   */
  public static NetworkTask notifyHandler;

  private static Form mainMenu;
  private static Form welcomeForm;
  private static PinEntryCanvas pinEntryScreen;
  private static PinEntryCanvas pinConfirmScreen;
  private static PinEntryCanvas invalidPinScreen;
  private static DigitEntryCanvas phoneNumberScreen;
  private static DigitEntryCanvas referralCodeScreen;
  
  // Action handlers
  private static NetworkTask emailHandler;
  private static NetworkTask deleteHandler;
  private static NetworkTask snapshotHandler;
  private static NetworkTask schedulerHandler;
  private static NetworkTask helpHandler;

  private static ContactSync backupHandler;
  private static PhotoHandler photoHandler;
  private static PhotoOptions photoOptionsHandler;

  public static ProgressCanvas progressScreen = null;
  public static String progressCaption = "";
  public static boolean isBlackberry = false;
  public static boolean isDebug = false;
  public static boolean emailWithoutBackup = false;

  private static StringItem phoneNumberItem;
  private static int phoneNumberItemIndex = -1;
  private static StringItem lastBackupItem;
  private static StringItem lastPhotoItem;

  public static boolean init = false;
  public static BupMIDlet midlet;
  public static Display display;
  public static RecordStoreProperties properties;

  /**
   * Priority given to the extra progress command in addProgressAction.
   */
  public static final int PROGRESS_PRIORITY = 100;
  public static final int PROGRESS_COMMAND_ID = 100;

  /**
   * Works in two stages. Action commands pick a handler, reset the cancel and extra-action flags,
   * start the handler on a new thread and return. All other commands handle PIN, phone, referral,
   * cancel and exit on the calling thread.
   */
  public void commandAction(Command c, Displayable d) {
    NetworkTask progressAction = null;
    if (null != c) {
      if (c == backupCommand) {
        progressAction = backupHandler;
        backupHandler.setCommand("backup");
        // Backup, full backup and restore share backupHandler and are told apart by the command
        // string; email is switched off so that an earlier email run does not carry over into
        // them.
        backupHandler.emailEnabled = false;
        currentActionId = BACKUP_ACTION_ID;
      } else if (c == fullBackupCommand) {
        progressAction = backupHandler;
        backupHandler.setCommand("fullBackup");
        backupHandler.emailEnabled = false;
        currentActionId = FULL_BACKUP_ACTION_ID;
      } else if (c == restoreCommand) {
        progressAction = backupHandler;
        backupHandler.setCommand("restore");
        backupHandler.emailEnabled = false;
        currentActionId = RESTORE_ACTION_ID;
      } else if (c == photoCommand) {
        progressAction = photoHandler;
        currentActionId = PHOTO_ACTION_ID;
      } else if (c == photoOptionsCommand) {
        progressAction = photoOptionsHandler;
        currentActionId = PHOTO_OPTIONS_ACTION_ID;
      } else if (c == emailCommand) {
        // With emailWithoutBackup false, emailing runs a normal backup with email on and records
        // the backup action id; otherwise the separate email handler runs.
        if (!BupMIDlet.emailWithoutBackup) {
          progressAction = backupHandler;
          backupHandler.setCommand("backup");
          backupHandler.emailEnabled = true;
          currentActionId = BACKUP_ACTION_ID;
        } else {
          progressAction = emailHandler;
          currentActionId = EMAIL_SERVER_BACKUP_ACTION_ID;
        }
      } else if (c == deleteCommand) {
        progressAction = deleteHandler;
        currentActionId = DELETE_SERVER_BACKUPS_ACTION_ID;
      } else if (c == snapshotCommand) {
        progressAction = snapshotHandler;
        currentActionId = SNAPSHOT_ACTION_ID;
      } else if (c == schedulerCommand) {
        progressAction = schedulerHandler;
        currentActionId = SCHEDULE_ACTION_ID;
      } else if (c == helpCommand) {
        progressAction = helpHandler;
        currentActionId = HELP_ACTION_ID;
      } else if (c == notifyCommand) {
        progressAction = notifyHandler;
        currentActionId = NOTIFY_ACTION_ID;
      }
      // The flags are cleared before the thread starts so the new task never sees a cancel left
      // over from an earlier run.
      if (progressAction != null) {
        isCancelled = false;
        isProgressAction = false;
        (new Thread(progressAction)).start();
        return;
      }
    }

    if (c == exitCommand) {
      // Closes the properties store before telling the platform to end the MIDlet.
      destroyApp(false);
      midlet.notifyDestroyed();
    } else if (c == yesCommand) {
      // Yes persists the in-memory PIN and offers Clear PIN, while No removes any stored PIN. Both
      // then either replay the current action or return to the saved screen.
      properties.store(PIN_PROP_NAME, pin);
      mainMenu.addCommand(clearPinCommand);

      if (resumeAfterPinStore) {
        resumeCommand(returnScreen);
      } else if (returnScreen != null) {
        BupMIDlet.display.setCurrent(returnScreen);
      }
    } else if (c == noCommand) {
      properties.remove(PIN_PROP_NAME);
      mainMenu.removeCommand(clearPinCommand);
      if (resumeAfterPinStore) {
        resumeCommand(returnScreen);
      } else if (returnScreen != null) {
        BupMIDlet.display.setCurrent(returnScreen);
      }
    } else if (c == nextCommand) {
      // From the welcome form, Next clears both PIN inputs and opens entry; from the entry screen,
      // it checks the typed PIN.
      if (d == welcomeForm) {
        pinEntryScreen.input = "";
        pinConfirmScreen.input = "";
        BupMIDlet.display.setCurrent(pinEntryScreen);
      } else {
        String p1 = pinEntryScreen.input;
        // For a previously chosen PIN the entry screen is switched to show its digits before the
        // prompt is shown again.
        if (p1 == null || p1.equals("")) {
          pinEntryScreen.input = "";
          pinConfirmScreen.input = "";
          if (properties.getBoolean(DOPPLEGANGER_PIN_ENTERED_PROP_NAME)) {
            pinEntryScreen.showDigits = true;
          }
          showMessage(properties.getStringOrDefault(MIDLET_ENTER_PIN_PROMPT_PROP_NAME, "Please choose a PIN"),
              pinEntryScreen, AlertType.ERROR);
          return;

        } else {
          // Only the number of characters is checked; for example, "123" or "12345" clears both
          // inputs and shows the must-be-4-digits message.
          if (p1.length() != 4) {
            pinEntryScreen.input = "";
            pinConfirmScreen.input = "";
            showMessage(properties.getStringOrDefault(MIDLET_PIN_MUST_PROP_NAME, "PINs must be") + " " + 4 + " " +
                properties.getStringOrDefault(MIDLET_PIN_LENGTH_PROP_NAME, "digits long"),
                pinEntryScreen, AlertType.ERROR);
            return;

          } else {
            // With a PIN confirmed before, one entry is enough: it is recorded and the store
            // prompt follows with the main menu behind it. Otherwise the confirm screen comes
            // next.
            if (properties.getBoolean(DOPPLEGANGER_PIN_ENTERED_PROP_NAME)) {
              setPinEntered(p1);
              askStorePin(mainMenu, false);
            } else {
              pinConfirmScreen.input = "";
              display.setCurrent(pinConfirmScreen);
            }
          }
        }
      }
    } else if (c == saveCommand) {
      String p1 = pinEntryScreen.input;
      String p2 = pinConfirmScreen.input;
      // On a mismatch both inputs are cleared, and the user starts again at entry rather than at
      // confirm.
      if (!p1.equals(p2)) {
        pinEntryScreen.input = "";
        pinConfirmScreen.input = "";
        showMessage(properties.getStringOrDefault(MIDLET_PINS_NO_MATCH_PROP_NAME, "PINs don't match!"),
            pinEntryScreen, AlertType.ERROR);
      } else {
        setPinEntered(p1);
        // Marking the PIN as confirmed switches later launches to the single-entry flow.
        properties
            .store(DOPPLEGANGER_PIN_ENTERED_PROP_NAME, "true");

        askStorePin(mainMenu, false);
      }
    } else if (c == saveInvalidPinCommand) {
      String p1 = invalidPinScreen.input;
      if (p1 == null || p1.equals("")) {
        showMessage(properties.getStringOrDefault(MIDLET_ENTER_PIN_PROMPT_PROP_NAME, "Please choose a PIN"),
            invalidPinScreen, AlertType.ERROR);
      } else {
        if (p1.length() != 4) {
          invalidPinScreen.input = "";
          showMessage(properties.getStringOrDefault(MIDLET_PIN_MUST_PROP_NAME, "PINs must be") + " " + 4 + " " + 
              properties.getStringOrDefault(MIDLET_PIN_LENGTH_PROP_NAME, "digits long"),
              invalidPinScreen, AlertType.ERROR);
        } else {
          setPinEntered(p1);

          // Passing the invalid-PIN screen and true makes the store answer replay the interrupted
          // action through resumeCommand.
          askStorePin(d, true);
        }
      }
    } else if (c == savePhoneCommand) {
      // An empty entry is rejected and nothing is stored.
      number = phoneNumberScreen.input;
      if (number.length() == 0) {
        showMessage(properties.getStringOrDefault(MIDLET_USERNAME_EMPTY_PROP_NAME,
            "Number cannot be empty!"), phoneNumberScreen, AlertType.ERROR);
        return;
      }
      properties.store(NUMBER_PROP_NAME, number);
      setPhoneNumberDisplay();
      // Tests the stored code rather than the static field to decide whether the referral screen
      // can be skipped.
      if (properties.getStringOrDefault(REFERRAL_CODE_PROP_NAME, "").length() > 0) {
        display.setCurrent(pinEntryScreen);
      } else {
        display.setCurrent(referralCodeScreen);
      }
    
    } else if (c == saveReferralCommand) {
      referralCode = referralCodeScreen.input;
      if (referralCode.length() == 0) {
        // An empty code is stored as "0000" so the step counts as done on later launches, while
        // the static field stays empty for this run.
        properties.store(REFERRAL_CODE_PROP_NAME, "0000");
      } else {
        properties.store(REFERRAL_CODE_PROP_NAME, referralCode);
      }
      display.setCurrent(pinEntryScreen);

    } else if (c == cancelCommand) {
      // Cancel on the invalid-PIN screen abandons the action and returns to the menu without
      // setting the cancel flag.
      if (d == invalidPinScreen) {
        display.setCurrent(mainMenu);
        return;
      }
      setProgressStatus(
          properties.getStringOrDefault(MIDLET_CANCELLING_PROGRESS_PROP_NAME, "Cancelling..."));
      // On the progress screen Cancel only sets the flag and the status text; the running task has
      // to check isCancelled() and stop itself.
      isCancelled = true;
    } else if (c == progressActionCommand) {
      // The caption given to addProgressAction replaces the status only when it is non-empty.
      if (progressCaption != null && (progressCaption.length() > 0)) {
        setProgressStatus(progressCaption);
      }

      isProgressAction = true;
    } else if (c == clearPinCommand) {
      // Removes the stored PIN only; the PIN held in memory is kept.
      mainMenu.removeCommand(clearPinCommand);
      properties.remove(PIN_PROP_NAME);
      showMessageFollowedByMenu(properties.getStringOrDefault(MIDLET_PIN_REMOVED_TEXT_PROP_NAME,
          "PIN removed"), AlertType.INFO);
    }
  }

  /**
   * Replays the command for currentActionId through commandAction, as if it had been chosen from
   * the menu. Ids with no case here, such as sync, diagnostics and memory, do nothing. For
   * example, after Yes on the store-PIN prompt with currentActionId 13, the photo upload starts.
   */
  public static void resumeCommand(Displayable returnTo) {
    switch (currentActionId) {
    case BACKUP_ACTION_ID:
      midlet.commandAction(backupCommand, returnTo);
      break;

    case RESTORE_ACTION_ID:
      midlet.commandAction(restoreCommand, returnTo);
      break;

    case DELETE_SERVER_BACKUPS_ACTION_ID:
      midlet.commandAction(deleteCommand, returnTo);
      break;

    case SCHEDULE_ACTION_ID:
      midlet.commandAction(schedulerCommand, returnTo);
      break;

    case HELP_ACTION_ID:
      midlet.commandAction(helpCommand, returnTo);
      break;

    case NOTIFY_ACTION_ID:
      midlet.commandAction(notifyCommand, returnTo);
      break;

    // Replaying emailCommand goes through the same flag test, so with emailWithoutBackup false it
    // runs a backup with email and sets currentActionId to the backup id.
    case EMAIL_SERVER_BACKUP_ACTION_ID:
      midlet.commandAction(emailCommand, returnTo);
      break;

    case FULL_BACKUP_ACTION_ID:
      midlet.commandAction(fullBackupCommand, returnTo);
      break;
    
    case PHOTO_ACTION_ID:
      midlet.commandAction(photoCommand, returnTo);
      break;
    
    case PHOTO_OPTIONS_ACTION_ID:
      midlet.commandAction(photoOptionsCommand, returnTo);
      break;
    
    case SNAPSHOT_ACTION_ID:
      midlet.commandAction(snapshotCommand, returnTo);
      break;
    }
  }

  // methods for controlling the menu and progress displays
  public static void showMessageAndExit(String message, AlertType alertType) {
    // Shows a message that can only be left through Exit, whose branch in commandAction closes the
    // store and ends the MIDlet.
    Alert alert = new Alert(properties.getStringOrDefault(MIDLET_ALERT_TITLE_TEXT_PROP_NAME, "Bup  "),
                            message, null, alertType);
    // keep alert shown until user responds
    alert.setTimeout(Alert.FOREVER);
    // Adding a command to an Alert replaces its default dismiss command, so Exit is the only way
    // out.
    alert.addCommand(exitCommand);
    alert.setCommandListener(midlet);
    BupMIDlet.display.setCurrent(alert);
  }
  
  public static void showMessageFollowedByMenu(String message, AlertType alertType) {
    // Same as showMessage, with the main menu as the next screen.
    showMessage(message, mainMenu, alertType);
  }

  /**
   * Unlike showMessage, this shows the alert at once without callSerially and lets it close after
   * timeout milliseconds.
   */
  public static void showMessageFollowedByMenu(String message, AlertType alertType, int timeout) {
    Alert alert = new Alert(properties.getStringOrDefault(MIDLET_ALERT_TITLE_TEXT_PROP_NAME, "Bup  "),
                            message, null, alertType);
    alert.setTimeout(timeout);
    BupMIDlet.display.setCurrent(alert, mainMenu);
  }

  public static void showMessage(String message, Displayable nextMenu,
      AlertType alertType) {
    Alert alert = new Alert(properties.getStringOrDefault(MIDLET_ALERT_TITLE_TEXT_PROP_NAME, "Bup  "),
                            message, null, alertType);
    // keep alert shown until user responds
    alert.setTimeout(Alert.FOREVER);
    // With no next screen, MIDP goes back to the screen that was current before the alert once it
    // is dismissed.
    if (nextMenu == null) {
      BupMIDlet.display.setCurrent(alert);
    } else {
      // MicroEmulator shows an Alert with a next screen at once, but a plain screen change only
      // when its event queue reaches it; queued behind those, the Alert is not covered by an
      // earlier change that a dialog made just before.
      final Alert shown = alert;
      final Displayable next = nextMenu;
      BupMIDlet.display.callSerially(new Runnable() {
        public void run() {
          BupMIDlet.display.setCurrent(shown, next);
        }
      });
    }
  }
}
