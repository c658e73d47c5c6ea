package com.example.denteeth2;

/** Application resource identifiers. */
public final class R {
    private R() {}

    /** Color resources. */
    public static final class color {
        private color() {}

        /** Colour resource. */
        public static int BG = 2131034112;
        /** Colour resource. */
        public static int BGBlue = 2131034113;
        /** Colour resource. */
        public static int BG_Blue = 2131034114;
        /** Colour resource. */
        public static int accent_teal = 2131034142;
        /** Colour resource. */
        public static int accent_teal_light = 2131034143;
        /** Colour resource. */
        public static int app_background = 2131034146;
        /** Colour resource. */
        public static int black = 2131034151;
        /** Colour resource. */
        public static int card_stroke = 2131034162;
        /** Colour resource. */
        public static int divider = 2131034220;
        /** Colour resource. */
        public static int error_red = 2131034223;
        /** Colour resource. */
        public static int error_red_light = 2131034224;
        /** Colour resource. */
        public static int green = 2131034227;
        /** Colour resource. */
        public static int greener = 2131034228;
        /** Colour resource. */
        public static int hint_text = 2131034231;
        /** Colour resource. */
        public static int outline = 2131035059;
        /** Colour resource. */
        public static int primary_blue = 2131035060;
        /** Colour resource. */
        public static int primary_blue_dark = 2131035061;
        /** Colour resource. */
        public static int primary_blue_light = 2131035062;
        /** Colour resource. */
        public static int received_bubble = 2131035071;
        /** Colour resource. */
        public static int success_green = 2131035078;
        /** Colour resource. */
        public static int success_green_dark = 2131035079;
        /** Colour resource. */
        public static int success_green_light = 2131035080;
        /** Colour resource. */
        public static int surface = 2131035081;
        /** Colour resource. */
        public static int surface_variant = 2131035082;
        /** Colour resource. */
        public static int text_primary = 2131035089;
        /** Colour resource. */
        public static int text_secondary = 2131035090;
        /** Colour resource. */
        public static int warning_amber = 2131035093;
        /** Colour resource. */
        public static int warning_amber_dark = 2131035094;
        /** Colour resource. */
        public static int warning_amber_light = 2131035095;
        /** Colour resource. */
        public static int white = 2131035096;
        /** Colour resource. */
        public static int white_divider = 2131035097;
        /** Colour resource. */
        public static int white_soft = 2131035098;
        /** Colour resource. */
        public static int white_translucent = 2131035099;
    }

    /** Dimension resources. */
    public static final class dimen {
        private dimen() {}

        /** Dimension resource. */
        public static int button_radius = 2131099730;
        /** Dimension resource. */
        public static int card_radius = 2131099731;
        /** Dimension resource. */
        public static int card_radius_large = 2131099732;
        /** Dimension resource. */
        public static int content_max_width = 2131099744;
        /** Dimension resource. */
        public static int screen_padding = 2131100675;
        /** Dimension resource. */
        public static int text_margin = 2131100676;
        /** Dimension resource. */
        public static int touch_target = 2131100685;
    }

    /** Drawable resources. */
    public static final class drawable {
        private drawable() {}

        /** Drawable resource. */
        public static int bg_auth_gradient = 2131165306;
        /** Drawable resource. */
        public static int bg_danger_option = 2131165307;
        /** Drawable resource. */
        public static int bg_danger_soft = 2131165308;
        /** Drawable resource. */
        public static int bg_filter_checkbox_selector = 2131165309;
        /** Drawable resource. */
        public static int bg_filter_header = 2131165310;
        /** Drawable resource. */
        public static int bg_filter_info = 2131165311;
        /** Drawable resource. */
        public static int bg_filter_option_checked = 2131165312;
        /** Drawable resource. */
        public static int bg_filter_option_normal = 2131165313;
        /** Drawable resource. */
        public static int bg_filter_step = 2131165314;
        /** Drawable resource. */
        public static int bg_header_gradient = 2131165315;
        /** Drawable resource. */
        public static int bg_messages_primary_box = 2131165316;
        /** Drawable resource. */
        public static int bg_nav_selected = 2131165317;
        /** Drawable resource. */
        public static int bg_nav_unselected = 2131165318;
        /** Drawable resource. */
        public static int bg_preferred_dentist_badge = 2131165319;
        /** Drawable resource. */
        public static int bg_preferred_dentist_dropdown_item = 2131165320;
        /** Drawable resource. */
        public static int bg_preferred_dentist_dropdown_popup = 2131165321;
        /** Drawable resource. */
        public static int bg_preferred_dentist_highlight = 2131165322;
        /** Drawable resource. */
        public static int bg_rating_chip = 2131165323;
        /** Drawable resource. */
        public static int bg_send_button = 2131165324;
        /** Drawable resource. */
        public static int bg_soft_blue = 2131165325;
        /** Drawable resource. */
        public static int bg_success_chip = 2131165326;
        /** Drawable resource. */
        public static int bg_surface_card = 2131165327;
        /** Drawable resource. */
        public static int bg_text_field = 2131165328;
        /** Drawable resource. */
        public static int calendar50_icon = 2131165337;
        /** Drawable resource. */
        public static int calendar_icon = 2131165338;
        /** Drawable resource. */
        public static int chat_icon = 2131165339;
        /** Drawable resource. */
        public static int clean_stethoscope_logo_with_gradient_background_removebg_preview = 2131165340;
        /** Drawable resource. */
        public static int customer_icon = 2131165360;
        /** Drawable resource. */
        public static int ic_billing = 2131165369;
        /** Drawable resource. */
        public static int ic_chat_round = 2131165376;
        /** Drawable resource. */
        public static int ic_chevron_right = 2131165377;
        /** Drawable resource. */
        public static int ic_denteeth_filter = 2131165380;
        /** Drawable resource. */
        public static int ic_denteeth_map = 2131165381;
        /** Drawable resource. */
        public static int ic_edit = 2131165382;
        /** Drawable resource. */
        public static int ic_launcher_background = 2131165386;
        /** Drawable resource. */
        public static int ic_launcher_foreground = 2131165387;
        /** Drawable resource. */
        public static int ic_location_pin = 2131165388;
        /** Drawable resource. */
        public static int ic_logout = 2131165389;
        /** Drawable resource. */
        public static int ic_person = 2131165398;
        /** Drawable resource. */
        public static int ic_phone = 2131165399;
        /** Drawable resource. */
        public static int ic_send = 2131165401;
        /** Drawable resource. */
        public static int icons8_customer_50 = 2131165402;
        /** Drawable resource. */
        public static int icons8_home = 2131165403;
        /** Drawable resource. */
        public static int message_received_bg = 2131165426;
        /** Drawable resource. */
        public static int message_sent_bg = 2131165427;
        /** Drawable resource. */
        public static int outline_arrow_downward_alt_24 = 2131165479;
        /** Drawable resource. */
        public static int outline_attach_file_24 = 2131165480;
        /** Drawable resource. */
        public static int outline_chevron_right_24 = 2131165481;
        /** Drawable resource. */
        public static int outline_docs_24 = 2131165482;
        /** Drawable resource. */
        public static int outline_emoji_language_24 = 2131165483;
        /** Drawable resource. */
        public static int profile_option_bg = 2131165484;
        /** Drawable resource. */
        public static int shield_icon = 2131165485;
    }

    /** Identifier resources. */
    public static final class id {
        private id() {}

        /** View identifier. */
        public static int appHeader = 2131230804;
        /** View identifier. */
        public static int billingCard = 2131230822;
        /** View identifier. */
        public static int billingListContainer = 2131230823;
        /** View identifier. */
        public static int bottomNavigation = 2131230826;
        /** View identifier. */
        public static int bottomNavigationCard = 2131230827;
        /** View identifier. */
        public static int btnAddHealthCard = 2131230832;
        /** View identifier. */
        public static int btnApplyClinicFilters = 2131230833;
        /** View identifier. */
        public static int btnAppointmentHistoryFilter = 2131230834;
        /** View identifier. */
        public static int btnAppointmentResultHistory = 2131230835;
        /** View identifier. */
        public static int btnAppointmentResultHome = 2131230836;
        /** View identifier. */
        public static int btnArchiveConversation = 2131230837;
        /** View identifier. */
        public static int btnArchivedChats = 2131230838;
        /** View identifier. */
        public static int btnAttach = 2131230839;
        /** View identifier. */
        public static int btnCancelAppointment = 2131230840;
        /** View identifier. */
        public static int btnCancelClinicFilters = 2131230841;
        /** View identifier. */
        public static int btnCancelHealthCard = 2131230842;
        /** View identifier. */
        public static int btnChangePassword = 2131230843;
        /** View identifier. */
        public static int btnChangePhoto = 2131230844;
        /** View identifier. */
        public static int btnChooseHealthcardDocuments = 2131230845;
        /** View identifier. */
        public static int btnClinicBook = 2131230846;
        /** View identifier. */
        public static int btnClinicDetailsBack = 2131230847;
        /** View identifier. */
        public static int btnClinicDetailsBook = 2131230848;
        /** View identifier. */
        public static int btnClinicMap = 2131230849;
        /** View identifier. */
        public static int btnCloseInvoiceDetails = 2131230850;
        /** View identifier. */
        public static int btnCloseNewMessage = 2131230851;
        /** View identifier. */
        public static int btnCloseReceipt = 2131230852;
        /** View identifier. */
        public static int btnDeleteHealthCard = 2131230853;
        /** View identifier. */
        public static int btnEditHealthCard = 2131230854;
        /** View identifier. */
        public static int btnHistoryBack = 2131230855;
        /** View identifier. */
        public static int btnHistoryCancel = 2131230856;
        /** View identifier. */
        public static int btnHistoryRate = 2131230857;
        /** View identifier. */
        public static int btnHistoryReschedule = 2131230858;
        /** View identifier. */
        public static int btnInlineMapMode = 2131230859;
        /** View identifier. */
        public static int btnKeepOldSchedule = 2131230860;
        /** View identifier. */
        public static int btnLandingRegister = 2131230861;
        /** View identifier. */
        public static int btnLandingSignIn = 2131230862;
        /** View identifier. */
        public static int btnLegalBack = 2131230863;
        /** View identifier. */
        public static int btnListMode = 2131230864;
        /** View identifier. */
        public static int btnLogout = 2131230865;
        /** View identifier. */
        public static int btnMapBackToList = 2131230866;
        /** View identifier. */
        public static int btnMapMode = 2131230867;
        /** View identifier. */
        public static int btnMapMyLocation = 2131230868;
        /** View identifier. */
        public static int btnMapShowAll = 2131230869;
        /** View identifier. */
        public static int btnMessageDentist = 2131230870;
        /** View identifier. */
        public static int btnNewMessage = 2131230871;
        /** View identifier. */
        public static int btnNextMonth = 2131230872;
        /** View identifier. */
        public static int btnPreferenceAM = 2131230873;
        /** View identifier. */
        public static int btnPreferenceAny = 2131230874;
        /** View identifier. */
        public static int btnPreferencePM = 2131230875;
        /** View identifier. */
        public static int btnPreviousMonth = 2131230876;
        /** View identifier. */
        public static int btnRateFeedback = 2131230877;
        /** View identifier. */
        public static int btnReceiptProof = 2131230878;
        /** View identifier. */
        public static int btnRefreshBills = 2131230879;
        /** View identifier. */
        public static int btnRemoveAttachment = 2131230880;
        /** View identifier. */
        public static int btnRemovePhoto = 2131230881;
        /** View identifier. */
        public static int btnRescheduleAppointment = 2131230882;
        /** View identifier. */
        public static int btnRescheduleNextMonth = 2131230883;
        /** View identifier. */
        public static int btnReschedulePreviousMonth = 2131230884;
        /** View identifier. */
        public static int btnResendCode = 2131230885;
        /** View identifier. */
        public static int btnResetClinicFilters = 2131230886;
        /** View identifier. */
        public static int btnResetPassword = 2131230887;
        /** View identifier. */
        public static int btnSaveAppointment = 2131230888;
        /** View identifier. */
        public static int btnSaveHealthCard = 2131230889;
        /** View identifier. */
        public static int btnSaveProfile = 2131230890;
        /** View identifier. */
        public static int btnSearchMessageContacts = 2131230891;
        /** View identifier. */
        public static int btnSend = 2131230892;
        /** View identifier. */
        public static int btnSendResetCode = 2131230893;
        /** View identifier. */
        public static int btnSetPrimaryHealthCard = 2131230894;
        /** View identifier. */
        public static int btnVerifyEmail = 2131230895;
        /** View identifier. */
        public static int btnViewAllClinicReviews = 2131230896;
        /** View identifier. */
        public static int btnbilling = 2131230897;
        /** View identifier. */
        public static int btncard = 2131230898;
        /** View identifier. */
        public static int btnchat = 2131230899;
        /** View identifier. */
        public static int btnhistory = 2131230900;
        /** View identifier. */
        public static int btnhome = 2131230901;
        /** View identifier. */
        public static int btnlsignin = 2131230902;
        /** View identifier. */
        public static int btnprofile = 2131230903;
        /** View identifier. */
        public static int btnrcreate = 2131230904;
        /** View identifier. */
        public static int cardAppointmentTreatmentDetails = 2131230909;
        /** View identifier. */
        public static int cardBookingAdditionalInfo = 2131230910;
        /** View identifier. */
        public static int cardHealthCardForm = 2131230911;
        /** View identifier. */
        public static int cardPrivacy = 2131230912;
        /** View identifier. */
        public static int cardScrollView = 2131230913;
        /** View identifier. */
        public static int cardSelectedClinic = 2131230914;
        /** View identifier. */
        public static int cardTerms = 2131230915;
        /** View identifier. */
        public static int cardTreatmentSelection = 2131230916;
        /** View identifier. */
        public static int cbPrimaryCard = 2131230918;
        /** View identifier. */
        public static int cbPrivacy = 2131230919;
        /** View identifier. */
        public static int cbTerms = 2131230920;
        /** View identifier. */
        public static int chatComposerCard = 2131230929;
        /** View identifier. */
        public static int chatHeaderCard = 2131230930;
        /** View identifier. */
        public static int chatInputLayout = 2131230931;
        /** View identifier. */
        public static int checkFilterHealthcard = 2131230932;
        /** View identifier. */
        public static int checkFilterNearest = 2131230933;
        /** View identifier. */
        public static int checkFilterTopRated = 2131230934;
        /** View identifier. */
        public static int checkFilterVerified = 2131230935;
        /** View identifier. */
        public static int clinicReviewsContainer = 2131230941;
        /** View identifier. */
        public static int clinicSearchRow = 2131230942;
        /** View identifier. */
        public static int clinicSectionHeader = 2131230943;
        /** View identifier. */
        public static int clinicViewModeToggle = 2131230944;
        /** View identifier. */
        public static int contactSearchResults = 2131230953;
        /** View identifier. */
        public static int conversationHeaderRow = 2131230959;
        /** View identifier. */
        public static int editConfirmPassword = 2131231003;
        /** View identifier. */
        public static int editCurrentPassword = 2131231004;
        /** View identifier. */
        public static int editEmail = 2131231005;
        /** View identifier. */
        public static int editFirstName = 2131231006;
        /** View identifier. */
        public static int editLastName = 2131231007;
        /** View identifier. */
        public static int editNewPassword = 2131231008;
        /** View identifier. */
        public static int editPhone = 2131231009;
        /** View identifier. */
        public static int editProfileCurrentPassword = 2131231010;
        /** View identifier. */
        public static int edtClinicFeedback = 2131231013;
        /** View identifier. */
        public static int edtDentistFeedback = 2131231014;
        /** View identifier. */
        public static int edtMessage = 2131231015;
        /** View identifier. */
        public static int edtMessageSearch = 2131231016;
        /** View identifier. */
        public static int edtServiceFeedback = 2131231017;
        /** View identifier. */
        public static int etCardNumber = 2131231026;
        /** View identifier. */
        public static int etMemberName = 2131231027;
        /** View identifier. */
        public static int etValidity = 2131231028;
        /** View identifier. */
        public static int fragconts = 2131231047;
        /** View identifier. */
        public static int headerLogoCard = 2131231059;
        /** View identifier. */
        public static int healthCardsContainer = 2131231061;
        /** View identifier. */
        public static int homeAppBar = 2131231066;
        /** View identifier. */
        public static int homeAppointmentContent = 2131231067;
        /** View identifier. */
        public static int homeDiscoveryContent = 2131231069;
        /** View identifier. */
        public static int homeHeaderContent = 2131231070;
        /** View identifier. */
        public static int homeSubtitle = 2131231071;
        /** View identifier. */
        public static int homeTitle = 2131231072;
        /** View identifier. */
        public static int imageView = 2131231084;
        /** View identifier. */
        public static int imageView2 = 2131231085;
        /** View identifier. */
        public static int imgClinicLogo = 2131231086;
        /** View identifier. */
        public static int imgProfilePicture = 2131231087;
        /** View identifier. */
        public static int imgReceivedAttachment = 2131231088;
        /** View identifier. */
        public static int imgSentAttachment = 2131231089;
        /** View identifier. */
        public static int inputBookingMedicalHistory = 2131231094;
        /** View identifier. */
        public static int inputBookingNotes = 2131231095;
        /** View identifier. */
        public static int inputPreferredDentist = 2131231096;
        /** View identifier. */
        public static int invoiceItemsContainer = 2131231098;
        /** View identifier. */
        public static int invoicePaymentsContainer = 2131231099;
        /** View identifier. */
        public static int layoutCancellationDetails = 2131231108;
        /** View identifier. */
        public static int layoutHistoryActions = 2131231109;
        /** View identifier. */
        public static int layoutHistoryCancellation = 2131231110;
        /** View identifier. */
        public static int layoutHistoryClinical = 2131231111;
        /** View identifier. */
        public static int layoutHistoryDetails = 2131231112;
        /** View identifier. */
        public static int layoutInvoiceClinicalDetails = 2131231113;
        /** View identifier. */
        public static int layoutInvoiceHealthcard = 2131231114;
        /** View identifier. */
        public static int layoutInvoiceNotes = 2131231115;
        /** View identifier. */
        public static int layoutMedicalHistorySection = 2131231116;
        /** View identifier. */
        public static int layoutReceiptProof = 2131231117;
        /** View identifier. */
        public static int legalProgress = 2131231121;
        /** View identifier. */
        public static int main = 2131231129;
        /** View identifier. */
        public static int mapCard = 2131231130;
        /** View identifier. */
        public static int mapControlsRow = 2131231131;
        /** View identifier. */
        public static int mapTouchContainer = 2131231132;
        /** View identifier. */
        public static int mapView2 = 2131231133;
        /** View identifier. */
        public static int messagesTopCard = 2131231160;
        /** View identifier. */
        public static int nearbyTitle = 2131231203;
        /** View identifier. */
        public static int newMessagePanel = 2131231207;
        /** View identifier. */
        public static int progressBilling = 2131231255;
        /** View identifier. */
        public static int progressProfile = 2131231256;
        /** View identifier. */
        public static int ratingBarClinic = 2131231260;
        /** View identifier. */
        public static int ratingBarDentist = 2131231261;
        /** View identifier. */
        public static int ratingBarService = 2131231262;
        /** View identifier. */
        public static int recyclerAppointmentHistory = 2131231265;
        /** View identifier. */
        public static int recyclerCalendarDays = 2131231266;
        /** View identifier. */
        public static int recyclerClinics = 2131231267;
        /** View identifier. */
        public static int recyclerHomeAppointment = 2131231268;
        /** View identifier. */
        public static int recyclerMessages = 2131231269;
        /** View identifier. */
        public static int recyclerPatientConversations = 2131231270;
        /** View identifier. */
        public static int recyclerRescheduleCalendarDays = 2131231271;
        /** View identifier. */
        public static int recyclerServices = 2131231272;
        /** View identifier. */
        public static int searchAppointmentHistory = 2131231293;
        /** View identifier. */
        public static int searchClinicInput = 2131231294;
        /** View identifier. */
        public static int selectedAttachmentBar = 2131231307;
        /** View identifier. */
        public static int serviceFilterContainer = 2131231309;
        /** View identifier. */
        public static int servicesContainer = 2131231310;
        /** View identifier. */
        public static int spHealthcardProvider = 2131231326;
        /** View identifier. */
        public static int textView = 2131231375;
        /** View identifier. */
        public static int textView10 = 2131231376;
        /** View identifier. */
        public static int textView11 = 2131231377;
        /** View identifier. */
        public static int textView12 = 2131231378;
        /** View identifier. */
        public static int textView13 = 2131231379;
        /** View identifier. */
        public static int textView14 = 2131231380;
        /** View identifier. */
        public static int textView15 = 2131231381;
        /** View identifier. */
        public static int textView16 = 2131231382;
        /** View identifier. */
        public static int textView17 = 2131231383;
        /** View identifier. */
        public static int textView18 = 2131231384;
        /** View identifier. */
        public static int textView2 = 2131231385;
        /** View identifier. */
        public static int textView20 = 2131231386;
        /** View identifier. */
        public static int textView23 = 2131231387;
        /** View identifier. */
        public static int textView24 = 2131231388;
        /** View identifier. */
        public static int textView28 = 2131231389;
        /** View identifier. */
        public static int textView3 = 2131231390;
        /** View identifier. */
        public static int textView4 = 2131231391;
        /** View identifier. */
        public static int textView5 = 2131231392;
        /** View identifier. */
        public static int textView6 = 2131231393;
        /** View identifier. */
        public static int textView7 = 2131231394;
        /** View identifier. */
        public static int textView8 = 2131231395;
        /** View identifier. */
        public static int textView9 = 2131231396;
        /** View identifier. */
        public static int timePreferenceGroup = 2131231407;
        /** View identifier. */
        public static int txtAcceptedHealthcards = 2131231427;
        /** View identifier. */
        public static int txtAgreementHint = 2131231428;
        /** View identifier. */
        public static int txtAppointmentClinic = 2131231429;
        /** View identifier. */
        public static int txtAppointmentDate = 2131231430;
        /** View identifier. */
        public static int txtAppointmentDentist = 2131231431;
        /** View identifier. */
        public static int txtAppointmentHistoryCount = 2131231432;
        /** View identifier. */
        public static int txtAppointmentResultClinic = 2131231433;
        /** View identifier. */
        public static int txtAppointmentResultClinicalNotes = 2131231434;
        /** View identifier. */
        public static int txtAppointmentResultDate = 2131231435;
        /** View identifier. */
        public static int txtAppointmentResultDiagnosis = 2131231436;
        /** View identifier. */
        public static int txtAppointmentResultMedicalHistory = 2131231437;
        /** View identifier. */
        public static int txtAppointmentResultMessage = 2131231438;
        /** View identifier. */
        public static int txtAppointmentResultPrescription = 2131231439;
        /** View identifier. */
        public static int txtAppointmentResultReason = 2131231440;
        /** View identifier. */
        public static int txtAppointmentResultService = 2131231441;
        /** View identifier. */
        public static int txtAppointmentResultStatus = 2131231442;
        /** View identifier. */
        public static int txtAppointmentResultTitle = 2131231443;
        /** View identifier. */
        public static int txtAppointmentResultTreatment = 2131231444;
        /** View identifier. */
        public static int txtAppointmentService = 2131231445;
        /** View identifier. */
        public static int txtAppointmentSpecialization = 2131231446;
        /** View identifier. */
        public static int txtAppointmentStatus = 2131231447;
        /** View identifier. */
        public static int txtAppointmentTime = 2131231448;
        /** View identifier. */
        public static int txtBackToLogin = 2131231449;
        /** View identifier. */
        public static int txtBillAmount = 2131231450;
        /** View identifier. */
        public static int txtBillAppointment = 2131231451;
        /** View identifier. */
        public static int txtBillClinic = 2131231452;
        /** View identifier. */
        public static int txtBillCount = 2131231453;
        /** View identifier. */
        public static int txtBillInvoice = 2131231454;
        /** View identifier. */
        public static int txtBillPayment = 2131231455;
        /** View identifier. */
        public static int txtBillServices = 2131231456;
        /** View identifier. */
        public static int txtBillStatus = 2131231457;
        /** View identifier. */
        public static int txtBookingNotesDescription = 2131231458;
        /** View identifier. */
        public static int txtBookingNotesTitle = 2131231459;
        /** View identifier. */
        public static int txtCalendarDay = 2131231460;
        /** View identifier. */
        public static int txtCalendarMonth = 2131231461;
        /** View identifier. */
        public static int txtCalendarScope = 2131231462;
        /** View identifier. */
        public static int txtCalendarStepTitle = 2131231463;
        /** View identifier. */
        public static int txtCanceledAt = 2131231464;
        /** View identifier. */
        public static int txtCanceledBy = 2131231465;
        /** View identifier. */
        public static int txtCancellationReason = 2131231466;
        /** View identifier. */
        public static int txtCardCount = 2131231467;
        /** View identifier. */
        public static int txtChatHeader = 2131231468;
        /** View identifier. */
        public static int txtClinicContact = 2131231469;
        /** View identifier. */
        public static int txtClinicDetailsContact = 2131231470;
        /** View identifier. */
        public static int txtClinicDetailsDistance = 2131231471;
        /** View identifier. */
        public static int txtClinicDetailsHealthcards = 2131231472;
        /** View identifier. */
        public static int txtClinicDetailsLocation = 2131231473;
        /** View identifier. */
        public static int txtClinicDetailsName = 2131231474;
        /** View identifier. */
        public static int txtClinicDetailsRating = 2131231475;
        /** View identifier. */
        public static int txtClinicDetailsVerification = 2131231476;
        /** View identifier. */
        public static int txtClinicDistance = 2131231477;
        /** View identifier. */
        public static int txtClinicFilter = 2131231478;
        /** View identifier. */
        public static int txtClinicLocation = 2131231479;
        /** View identifier. */
        public static int txtClinicName = 2131231480;
        /** View identifier. */
        public static int txtClinicOpenDays = 2131231481;
        /** View identifier. */
        public static int txtClinicOpenHours = 2131231482;
        /** View identifier. */
        public static int txtClinicRating = 2131231483;
        /** View identifier. */
        public static int txtClinicResults = 2131231484;
        /** View identifier. */
        public static int txtClinicReviewsStatus = 2131231485;
        /** View identifier. */
        public static int txtClinicServiceAvailability = 2131231486;
        /** View identifier. */
        public static int txtClinicServiceDescription = 2131231487;
        /** View identifier. */
        public static int txtClinicServiceDetails = 2131231488;
        /** View identifier. */
        public static int txtClinicServiceName = 2131231489;
        /** View identifier. */
        public static int txtClinicServicePrice = 2131231490;
        /** View identifier. */
        public static int txtConfirmNewPassword = 2131231491;
        /** View identifier. */
        public static int txtContactSearchStatus = 2131231492;
        /** View identifier. */
        public static int txtConversationAvatar = 2131231493;
        /** View identifier. */
        public static int txtConversationClinic = 2131231494;
        /** View identifier. */
        public static int txtConversationLastMessage = 2131231495;
        /** View identifier. */
        public static int txtConversationName = 2131231496;
        /** View identifier. */
        public static int txtConversationSectionTitle = 2131231497;
        /** View identifier. */
        public static int txtConversationTime = 2131231498;
        /** View identifier. */
        public static int txtConversationUnread = 2131231499;
        /** View identifier. */
        public static int txtDentistStepTitle = 2131231500;
        /** View identifier. */
        public static int txtEmptyBills = 2131231501;
        /** View identifier. */
        public static int txtEmptyConversations = 2131231502;
        /** View identifier. */
        public static int txtEmptyHealthCards = 2131231503;
        /** View identifier. */
        public static int txtForgotPassword = 2131231504;
        /** View identifier. */
        public static int txtFormTitle = 2131231505;
        /** View identifier. */
        public static int txtHealthCardAnnualLimit = 2131231506;
        /** View identifier. */
        public static int txtHealthCardMember = 2131231507;
        /** View identifier. */
        public static int txtHealthCardName = 2131231508;
        /** View identifier. */
        public static int txtHealthCardNumber = 2131231509;
        /** View identifier. */
        public static int txtHealthCardValidity = 2131231510;
        /** View identifier. */
        public static int txtHealthCardVerificationBox = 2131231511;
        /** View identifier. */
        public static int txtHealthCardVerificationLabel = 2131231512;
        /** View identifier. */
        public static int txtHistoryCanceledAt = 2131231513;
        /** View identifier. */
        public static int txtHistoryCanceledBy = 2131231514;
        /** View identifier. */
        public static int txtHistoryCancellationReason = 2131231515;
        /** View identifier. */
        public static int txtHistoryClinic = 2131231516;
        /** View identifier. */
        public static int txtHistoryCompletedAt = 2131231517;
        /** View identifier. */
        public static int txtHistoryDate = 2131231518;
        /** View identifier. */
        public static int txtHistoryDentist = 2131231519;
        /** View identifier. */
        public static int txtHistoryDiagnosis = 2131231520;
        /** View identifier. */
        public static int txtHistoryExpand = 2131231521;
        /** View identifier. */
        public static int txtHistoryMedicalHistory = 2131231522;
        /** View identifier. */
        public static int txtHistoryNotes = 2131231523;
        /** View identifier. */
        public static int txtHistoryPrescription = 2131231524;
        /** View identifier. */
        public static int txtHistoryReview = 2131231525;
        /** View identifier. */
        public static int txtHistoryService = 2131231526;
        /** View identifier. */
        public static int txtHistorySpecialization = 2131231527;
        /** View identifier. */
        public static int txtHistoryStatus = 2131231528;
        /** View identifier. */
        public static int txtHistoryTime = 2131231529;
        /** View identifier. */
        public static int txtHistoryTreatment = 2131231530;
        /** View identifier. */
        public static int txtInvoiceAppointmentDetail = 2131231531;
        /** View identifier. */
        public static int txtInvoiceBalance = 2131231532;
        /** View identifier. */
        public static int txtInvoiceClinicAddressDetail = 2131231533;
        /** View identifier. */
        public static int txtInvoiceClinicContactDetail = 2131231534;
        /** View identifier. */
        public static int txtInvoiceClinicDetail = 2131231535;
        /** View identifier. */
        public static int txtInvoiceDentistDetail = 2131231536;
        /** View identifier. */
        public static int txtInvoiceDentistSpecializationDetail = 2131231537;
        /** View identifier. */
        public static int txtInvoiceDiagnosis = 2131231538;
        /** View identifier. */
        public static int txtInvoiceDiscount = 2131231539;
        /** View identifier. */
        public static int txtInvoiceDiscountLabel = 2131231540;
        /** View identifier. */
        public static int txtInvoiceDueDetail = 2131231541;
        /** View identifier. */
        public static int txtInvoiceHealthcardDeduction = 2131231542;
        /** View identifier. */
        public static int txtInvoiceHealthcardMember = 2131231543;
        /** View identifier. */
        public static int txtInvoiceHealthcardProvider = 2131231544;
        /** View identifier. */
        public static int txtInvoiceHealthcardReference = 2131231545;
        /** View identifier. */
        public static int txtInvoiceIssuedDetail = 2131231546;
        /** View identifier. */
        public static int txtInvoiceMedicalHistory = 2131231547;
        /** View identifier. */
        public static int txtInvoiceNoPayments = 2131231548;
        /** View identifier. */
        public static int txtInvoiceNotes = 2131231549;
        /** View identifier. */
        public static int txtInvoiceNumberDetail = 2131231550;
        /** View identifier. */
        public static int txtInvoicePaid = 2131231551;
        /** View identifier. */
        public static int txtInvoicePatientContactDetail = 2131231552;
        /** View identifier. */
        public static int txtInvoicePatientDetail = 2131231553;
        /** View identifier. */
        public static int txtInvoicePrescription = 2131231554;
        /** View identifier. */
        public static int txtInvoiceStatusDetail = 2131231555;
        /** View identifier. */
        public static int txtInvoiceSubtotal = 2131231556;
        /** View identifier. */
        public static int txtInvoiceTotal = 2131231557;
        /** View identifier. */
        public static int txtInvoiceTreatment = 2131231558;
        /** View identifier. */
        public static int txtInvoiceTreatmentNotes = 2131231559;
        /** View identifier. */
        public static int txtLegalProgress = 2131231560;
        /** View identifier. */
        public static int txtLegalSubtitle = 2131231561;
        /** View identifier. */
        public static int txtLegalTitle = 2131231562;
        /** View identifier. */
        public static int txtMapHint = 2131231563;
        /** View identifier. */
        public static int txtNewPassword = 2131231564;
        /** View identifier. */
        public static int txtNoAppointmentHistory = 2131231565;
        /** View identifier. */
        public static int txtNoServiceFilters = 2131231566;
        /** View identifier. */
        public static int txtNoSlotsMessage = 2131231567;
        /** View identifier. */
        public static int txtOptionBadge = 2131231568;
        /** View identifier. */
        public static int txtOptionSubtitle = 2131231569;
        /** View identifier. */
        public static int txtOptionTitle = 2131231570;
        /** View identifier. */
        public static int txtOtpCode = 2131231571;
        /** View identifier. */
        public static int txtPaidTotal = 2131231572;
        /** View identifier. */
        public static int txtPreferredDentistHint = 2131231573;
        /** View identifier. */
        public static int txtPrimaryBadge = 2131231574;
        /** View identifier. */
        public static int txtPrivacyStatus = 2131231575;
        /** View identifier. */
        public static int txtProfileName = 2131231576;
        /** View identifier. */
        public static int txtReceiptAmount = 2131231577;
        /** View identifier. */
        public static int txtReceiptClinic = 2131231578;
        /** View identifier. */
        public static int txtReceiptClinicDetails = 2131231579;
        /** View identifier. */
        public static int txtReceiptInvoice = 2131231580;
        /** View identifier. */
        public static int txtReceiptMethod = 2131231581;
        /** View identifier. */
        public static int txtReceiptNotes = 2131231582;
        /** View identifier. */
        public static int txtReceiptNumber = 2131231583;
        /** View identifier. */
        public static int txtReceiptPaidAt = 2131231584;
        /** View identifier. */
        public static int txtReceiptPatient = 2131231585;
        /** View identifier. */
        public static int txtReceiptProofName = 2131231586;
        /** View identifier. */
        public static int txtReceiptReceivedBy = 2131231587;
        /** View identifier. */
        public static int txtReceiptReference = 2131231588;
        /** View identifier. */
        public static int txtReceivedAttachment = 2131231589;
        /** View identifier. */
        public static int txtReceivedMessage = 2131231590;
        /** View identifier. */
        public static int txtRescheduleCalendarMonth = 2131231591;
        /** View identifier. */
        public static int txtRescheduleCalendarStatus = 2131231592;
        /** View identifier. */
        public static int txtResetCode = 2131231593;
        /** View identifier. */
        public static int txtResetEmail = 2131231594;
        /** View identifier. */
        public static int txtResetForEmail = 2131231595;
        /** View identifier. */
        public static int txtReviewClinicTitle = 2131231596;
        /** View identifier. */
        public static int txtReviewDentistTitle = 2131231597;
        /** View identifier. */
        public static int txtReviewService = 2131231598;
        /** View identifier. */
        public static int txtReviewServiceTitle = 2131231599;
        /** View identifier. */
        public static int txtSelectedAttachment = 2131231600;
        /** View identifier. */
        public static int txtSelectedDocuments = 2131231601;
        /** View identifier. */
        public static int txtSentAttachment = 2131231602;
        /** View identifier. */
        public static int txtSentMessage = 2131231603;
        /** View identifier. */
        public static int txtServiceDescription = 2131231604;
        /** View identifier. */
        public static int txtServiceName = 2131231605;
        /** View identifier. */
        public static int txtServicePrice = 2131231606;
        /** View identifier. */
        public static int txtServicesStatus = 2131231607;
        /** View identifier. */
        public static int txtSummaryClinicName = 2131231608;
        /** View identifier. */
        public static int txtSummaryDate = 2131231609;
        /** View identifier. */
        public static int txtSummaryDentist = 2131231610;
        /** View identifier. */
        public static int txtSummaryTime = 2131231611;
        /** View identifier. */
        public static int txtSummaryTreatment = 2131231612;
        /** View identifier. */
        public static int txtTermsStatus = 2131231613;
        /** View identifier. */
        public static int txtTimeStepTitle = 2131231614;
        /** View identifier. */
        public static int txtTopAcceptedHealthcards = 2131231615;
        /** View identifier. */
        public static int txtTotalDuration = 2131231616;
        /** View identifier. */
        public static int txtUnpaidTotal = 2131231617;
        /** View identifier. */
        public static int txtVerificationEmail = 2131231618;
        /** View identifier. */
        public static int txtVerificationStatus = 2131231619;
        /** View identifier. */
        public static int txtlemailorphone = 2131231620;
        /** View identifier. */
        public static int txtlpass = 2131231621;
        /** View identifier. */
        public static int txtlsignup = 2131231622;
        /** View identifier. */
        public static int txtrconpassword = 2131231623;
        /** View identifier. */
        public static int txtremail = 2131231624;
        /** View identifier. */
        public static int txtrfirstname = 2131231625;
        /** View identifier. */
        public static int txtrlastname = 2131231626;
        /** View identifier. */
        public static int txtrpassword = 2131231627;
        /** View identifier. */
        public static int txtrphone = 2131231628;
        /** View identifier. */
        public static int txtrsign = 2131231629;
        /** View identifier. */
        public static int webLegalDocument = 2131231647;
    }

    /** Layout resources. */
    public static final class layout {
        private layout() {}

        /** Layout resource. */
        public static int activity_appointment_history = 2131427356;
        /** Layout resource. */
        public static int activity_email_verification = 2131427357;
        /** Layout resource. */
        public static int activity_forgot_password = 2131427358;
        /** Layout resource. */
        public static int activity_legal_document = 2131427359;
        /** Layout resource. */
        public static int activity_login = 2131427360;
        /** Layout resource. */
        public static int activity_main = 2131427361;
        /** Layout resource. */
        public static int activity_mainview = 2131427362;
        /** Layout resource. */
        public static int activity_register = 2131427363;
        /** Layout resource. */
        public static int activity_reset_password = 2131427364;
        /** Layout resource. */
        public static int dialog_clinic_filter = 2131427381;
        /** Layout resource. */
        public static int dialog_invoice_details = 2131427382;
        /** Layout resource. */
        public static int dialog_payment_receipt = 2131427383;
        /** Layout resource. */
        public static int dialog_reschedule_calendar = 2131427384;
        /** Layout resource. */
        public static int dialog_review = 2131427385;
        /** Layout resource. */
        public static int fragment_appointment_history = 2131427386;
        /** Layout resource. */
        public static int fragment_appointment_status = 2131427387;
        /** Layout resource. */
        public static int fragment_billingfrag = 2131427388;
        /** Layout resource. */
        public static int fragment_bookingfrag = 2131427389;
        /** Layout resource. */
        public static int fragment_cardfragment = 2131427390;
        /** Layout resource. */
        public static int fragment_chatfragment = 2131427391;
        /** Layout resource. */
        public static int fragment_clinic_details = 2131427392;
        /** Layout resource. */
        public static int fragment_homefrag = 2131427393;
        /** Layout resource. */
        public static int fragment_messages = 2131427394;
        /** Layout resource. */
        public static int fragment_profilefragment = 2131427395;
        /** Layout resource. */
        public static int item_appointment = 2131427398;
        /** Layout resource. */
        public static int item_appointment_history = 2131427399;
        /** Layout resource. */
        public static int item_billing = 2131427400;
        /** Layout resource. */
        public static int item_booking_calendar_day = 2131427401;
        /** Layout resource. */
        public static int item_clinic_card = 2131427402;
        /** Layout resource. */
        public static int item_clinic_service = 2131427403;
        /** Layout resource. */
        public static int item_healthcard = 2131427404;
        /** Layout resource. */
        public static int item_message_received = 2131427405;
        /** Layout resource. */
        public static int item_message_sent = 2131427406;
        /** Layout resource. */
        public static int item_patient_conversation = 2131427407;
        /** Layout resource. */
        public static int item_preferred_dentist_dropdown = 2131427408;
        /** Layout resource. */
        public static int item_service = 2131427409;
    }

    /** Mipmap resources. */
    public static final class mipmap {
        private mipmap() {}

        /** Mipmap resource. */
        public static int ic_launcher = 2131558400;
        /** Mipmap resource. */
        public static int ic_launcher_foreground = 2131558401;
        /** Mipmap resource. */
        public static int ic_launcher_round = 2131558402;
    }

    /** String resources. */
    public static final class string {
        private string() {}

        /** String resource. */
        public static int app_name = 2131689500;
        /** String resource. */
        public static int hello_blank_fragment = 2131689541;
        /** String resource. */
        public static int large_text = 2131689545;
    }

    /** Style resources. */
    public static final class style {
        private style() {}

        /** Style resource. */
        public static int Base_Theme_Denteeth2 = 2131755096;
        /** Style resource. */
        public static int TextAppearance_Denteeth_FieldLabel = 2131755503;
        /** Style resource. */
        public static int TextAppearance_Denteeth_ProfileOption = 2131755504;
        /** Style resource. */
        public static int TextAppearance_Denteeth_ProfileOption_Danger = 2131755505;
        /** Style resource. */
        public static int Theme_Denteeth2 = 2131755625;
        /** Style resource. */
        public static int Widget_Denteeth_DangerButton = 2131755904;
        /** Style resource. */
        public static int Widget_Denteeth_NavIcon = 2131755905;
        /** Style resource. */
        public static int Widget_Denteeth_OutlinedButton = 2131755906;
        /** Style resource. */
        public static int Widget_Denteeth_PrimaryButton = 2131755907;
        /** Style resource. */
        public static int Widget_Denteeth_ProfileOption = 2131755908;
        /** Style resource. */
        public static int Widget_Denteeth_ProfileOption_Chevron = 2131755909;
        /** Style resource. */
        public static int Widget_Denteeth_ProfileOption_Chevron_Danger = 2131755910;
        /** Style resource. */
        public static int Widget_Denteeth_ProfileOption_Danger = 2131755911;
        /** Style resource. */
        public static int Widget_Denteeth_ProfileOption_Icon = 2131755912;
        /** Style resource. */
        public static int Widget_Denteeth_ProfileOption_Icon_Danger = 2131755913;
        /** Style resource. */
        public static int Widget_Denteeth_TextField = 2131755914;
    }

    /** XML resources. */
    public static final class xml {
        private xml() {}

        /** XML resource. */
        public static int backup_rules = 2131886080;
        /** XML resource. */
        public static int data_extraction_rules = 2131886081;
        /** XML resource. */
        public static int network_security_config = 2131886086;
    }

}
