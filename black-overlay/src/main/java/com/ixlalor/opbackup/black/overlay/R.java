package com.ixlalor.opbackup.black.overlay;

/**
 * This class is auto-generated. It will be used in the overlaying apk.
 */
public final class R {
    public static final class drawable {
        public static final int actionbutton_bg = 2130903040;
        public static final int bg_update = 2130903041;
        public static final int ic_app_update = 2130903042;
        public static final int ic_app_update_mark = 2130903043;
        public static final int ic_arrow = 2130903044;
        public static final int ic_settings = 2130903045;
        public static final int no_package_image = 2130903046;
        public static final int setting = 2130903047;
    }
    public static final class dimen {
        public static final int btn_highlight_alpha_material = 2130837504;
    }
    public static final class style {
        /** AppTheme main
         */
        public static final int MainActivityStyle = 2131034112;
        
        /** style for SearchView
         */
        public static final int OnePlus_DeviceDefault_HintSearchView_Material = 2131034113;
        
        /** the default style of preference
         */
        public static final int OnePlus_DeviceDefault_Preference_Material = 2131034114;
        
        /** the style of preference of check box
         */
        public static final int OnePlus_DeviceDefault_Preference_Material_CheckBoxPreference = 2131034115;
        
        /** the style of preference have a dialog
         */
        public static final int OnePlus_DeviceDefault_Preference_Material_DialogPreference = 2131034116;
        
        /** the style of preference have a edittext in the dialog
         */
        public static final int OnePlus_DeviceDefault_Preference_Material_DialogPreference_EditTextPreference = 2131034117;
        
        /** the style of preference with switch to ON/OFF
         */
        public static final int OnePlus_DeviceDefault_Preference_Material_DividerSwitchPreference = 2131034118;
        
        /** the style of preference screen
         */
        public static final int OnePlus_DeviceDefault_Preference_Material_PreferenceScreen = 2131034119;
        
        /** the style of preference of radio button
         */
        public static final int OnePlus_DeviceDefault_Preference_Material_RadioButtonPreference = 2131034120;
        
        /** the style of preference which can select ringtone
         */
        public static final int OnePlus_DeviceDefault_Preference_Material_RingtonePreference = 2131034121;
        
        /** the style of preference which can controller by a seekbar
         */
        public static final int OnePlus_DeviceDefault_Preference_Material_SeekBarPreference = 2131034122;
        
        /** the style of preference which have a switch can control on/off
         */
        public static final int OnePlus_DeviceDefault_Preference_Material_SwitchPreference = 2131034123;
        
        /** the button style of the DeviceDefault
         */
        public static final int OnePlus_DeviceDefault_Widget_Material_Button = 2131034124;
        
        /** the borderless button style of the DeviceDefault
         */
        public static final int OnePlus_DeviceDefault_Widget_Material_Button_Borderless = 2131034125;
        
        /** the mini-size of the borderless button of DeviceDefault
         */
        public static final int OnePlus_DeviceDefault_Widget_Material_Button_Borderless_Mini = 2131034126;
        
        /** the mini small size of button of DeviceDefault
         */
        public static final int OnePlus_DeviceDefault_Widget_Material_Button_Mini = 2131034127;
        
        /** the outline button style of the DeviceDefault
         */
        public static final int OnePlus_DeviceDefault_Widget_Material_Button_Outline = 2131034128;
        
        /** the mini-size of the outline button of DeviceDefault
         */
        public static final int OnePlus_DeviceDefault_Widget_Material_Button_Outline_Mini = 2131034129;
        
        /** style of the picker dialog
         */
        public static final int OnePlus_Theme_DeviceDefault_Dialog_Picker = 2131034130;
        
        /** style for the OPToast text.
         */
        public static final int Oneplus_DeviceDefault_OPToast = 2131034131;
        
        /** the style of category of preference
         */
        public static final int Oneplus_DeviceDefault_Preference_Material_Category = 2131034132;
        
        /** style for the PreferenceFragment.
         */
        public static final int Oneplus_DeviceDefault_PreferenceFragment_Material = 2131034133;
        
        /** style for the Oneplus DeviceDefault PreferenceFragmentList.
         */
        public static final int Oneplus_DeviceDefault_PreferenceFragmentList_Material = 2131034134;
        
        /** Theme for dialogs.
         */
        public static final int Oneplus_DeviceDefault_Theme_Material_Dialog = 2131034135;
        
        /** A special theme that mimics an alert dialog window.
         */
        public static final int Oneplus_DeviceDefault_Theme_Material_Dialog_Alert = 2131034136;
        
        /** Theme for picker dialogs.
         */
        public static final int Oneplus_DeviceDefault_Theme_Material_Dialog_Picker = 2131034137;
        
        /** Solid ActionBar style.
         */
        public static final int Oneplus_DeviceDefault_Widget_Material_ActionBar_Solid = 2131034138;
        
        /** the style of the check box
         */
        public static final int Oneplus_DeviceDefault_Widget_Material_CompoundButton_CheckBox = 2131034139;
        
        /** the style of the circular check box
         */
        public static final int Oneplus_DeviceDefault_Widget_Material_CompoundButton_CheckBox_Circle = 2131034140;
        
        /** the special style of the circular check box
         */
        public static final int Oneplus_DeviceDefault_Widget_Material_CompoundButton_CheckBox_Circle_Special = 2131034141;
        
        /** the special style of the check box
         */
        public static final int Oneplus_DeviceDefault_Widget_Material_CompoundButton_CheckBox_Special = 2131034142;
        
        /** the style of the radio-button
         */
        public static final int Oneplus_DeviceDefault_Widget_Material_CompoundButton_RadioButton = 2131034143;
        
        /** the style of the switch
         */
        public static final int Oneplus_DeviceDefault_Widget_Material_CompoundButton_Switch = 2131034144;
        
        /** the style of the Date-Picker
         */
        public static final int Oneplus_DeviceDefault_Widget_Material_DatePicker = 2131034145;
        
        /** the style of edit-text
         */
        public static final int Oneplus_DeviceDefault_Widget_Material_EditText = 2131034146;
        
        /** the style of the button with a image
         */
        public static final int Oneplus_DeviceDefault_Widget_Material_ImageCompoundButton_CheckBox = 2131034147;
        
        /** Standard animated progress bar in size mode "normal".
         */
        public static final int Oneplus_DeviceDefault_Widget_Material_ProgressBar = 2131034148;
        
        /** Horizontal progress bar.
         */
        public static final int Oneplus_DeviceDefault_Widget_Material_ProgressBar_Horizontal = 2131034149;
        
        /** Standard animated progress bar in size "large".
         */
        public static final int Oneplus_DeviceDefault_Widget_Material_ProgressBar_Large = 2131034150;
        
        /** Standard animated progress bar in size "small".
         */
        public static final int Oneplus_DeviceDefault_Widget_Material_ProgressBar_Small = 2131034151;
        
        /** the style of seekbar
         */
        public static final int Oneplus_DeviceDefault_Widget_Material_SeekBar = 2131034152;
        
        /** the style of the Time-Picker
         */
        public static final int Oneplus_DeviceDefault_Widget_Material_TimePicker = 2131034153;
        
        /** the style of activity
         */
        public static final int Oneplus_Theme_DeviceDefault = 2131034154;
        
        /** Parent theme for dialog themes.
         */
        public static final int Oneplus_Theme_DeviceDefault_BaseDialog = 2131034155;
        
        /** Theme for menu in compact mode.
         */
        public static final int Oneplus_Theme_DeviceDefault_CompactMenu = 2131034156;
        
        /** Variant of the default Theme.DeviceDefault Theme that has a dark action bar.
         */
        public static final int Oneplus_Theme_DeviceDefault_DarkActionBar = 2131034157;
        
        /** Theme for dialogs.
         */
        public static final int Oneplus_Theme_DeviceDefault_Dialog = 2131034158;
        
        public static final int Oneplus_Theme_DeviceDefault_DialogWhenLarge = 2131034168;
        
        public static final int Oneplus_Theme_DeviceDefault_DialogWhenLarge_DarkActionBar = 2131034169;
        
        public static final int Oneplus_Theme_DeviceDefault_DialogWhenLarge_NoActionBar = 2131034170;
        
        /** A special theme that mimics an alert dialog window.
         */
        public static final int Oneplus_Theme_DeviceDefault_Dialog_Alert = 2131034159;
        
        /** Parent theme for alert dialogs.
         */
        public static final int Oneplus_Theme_DeviceDefault_Dialog_BaseAlert = 2131034160;
        
        public static final int Oneplus_Theme_DeviceDefault_Dialog_FixedSize = 2131034161;
        
        /** This style controls the minimum width of Material dialog.
         */
        public static final int Oneplus_Theme_DeviceDefault_Dialog_MinWidth = 2131034162;
        
        /** Theme for dialogs without an action bar.
         */
        public static final int Oneplus_Theme_DeviceDefault_Dialog_NoActionBar = 2131034163;
        
        public static final int Oneplus_Theme_DeviceDefault_Dialog_NoActionBar_FixedSize = 2131034164;
        
        /** This style controls the minimum width of Material dialog with no title.
         */
        public static final int Oneplus_Theme_DeviceDefault_Dialog_NoActionBar_MinWidth = 2131034165;
        
        public static final int Oneplus_Theme_DeviceDefault_Dialog_NoFrame = 2131034166;
        
        public static final int Oneplus_Theme_DeviceDefault_Dialog_Presentation = 2131034167;
        
        /** Input Method theme for the default device.
         */
        public static final int Oneplus_Theme_DeviceDefault_InputMethod = 2131034171;
        
        /** Variant that has a light status bar.
         */
        public static final int Oneplus_Theme_DeviceDefault_LightStatusBar = 2131034172;
        
        /** Variant with no action bar.
         */
        public static final int Oneplus_Theme_DeviceDefault_NoActionBar = 2131034173;
        
        /** Fullscreen variant with no action bar.
         */
        public static final int Oneplus_Theme_DeviceDefault_NoActionBar_Fullscreen = 2131034174;
        
        /** Overscan variant with no action bar.
         */
        public static final int Oneplus_Theme_DeviceDefault_NoActionBar_Overscan = 2131034175;
        
        /** Special theme for use with screens containing
         *         translucent system decors.
         */
        public static final int Oneplus_Theme_DeviceDefault_NoActionBar_TranslucentDecor = 2131034176;
        
        /** Theme for panel windows
         */
        public static final int Oneplus_Theme_DeviceDefault_Panel = 2131034177;
        
        public static final int Oneplus_Theme_DeviceDefault_SearchBar = 2131034178;
        
        /** Variant of the default Theme.DeviceDefault Theme for use with
         *         Settings.
         */
        public static final int Oneplus_Theme_DeviceDefault_Settings = 2131034179;
        
        public static final int Oneplus_Theme_DeviceDefault_Settings_BaseDialog = 2131034180;
        
        /** Theme for menu in compact mode.
         */
        public static final int Oneplus_Theme_DeviceDefault_Settings_CompactMenu = 2131034181;
        
        /** Theme for dialogs.
         */
        public static final int Oneplus_Theme_DeviceDefault_Settings_Dialog = 2131034182;
        
        /** A special theme that mimics an alert dialog window.
         */
        public static final int Oneplus_Theme_DeviceDefault_Settings_Dialog_Alert = 2131034183;
        
        /** Parent theme for alert dialogs.
         */
        public static final int Oneplus_Theme_DeviceDefault_Settings_Dialog_BaseAlert = 2131034184;
        
        public static final int Oneplus_Theme_DeviceDefault_Settings_Dialog_Presentation = 2131034185;
        
        public static final int Oneplus_Theme_DeviceDefault_Settings_DialogWhenLarge = 2131034186;
        
        public static final int Oneplus_Theme_DeviceDefault_Settings_DialogWhenLarge_NoActionBar = 2131034187;
        
        public static final int Oneplus_Theme_DeviceDefault_Settings_NoActionBar = 2131034188;
        
        public static final int Oneplus_Theme_DeviceDefault_Settings_SearchBar = 2131034189;
        
        /** The starting theme for interacting with the voice interaction
         *         service.
         */
        public static final int Oneplus_Theme_DeviceDefault_Voice = 2131034190;
        
        /** The base theme that voice interaction sessions should use.
         */
        public static final int Oneplus_Theme_DeviceDefault_VoiceInteractionSession = 2131034191;
        
        /** Theme for the wallpaper.
         */
        public static final int Oneplus_Theme_DeviceDefault_Wallpaper = 2131034192;
        
        /** Theme for the wallpaper with no title bar
         */
        public static final int Oneplus_Theme_DeviceDefault_Wallpaper_NoTitleBar = 2131034193;
        
        /** style for Action Button
         */
        public static final int myActionButtonStyle = 2131034194;
    }
    public static final class string {
        public static final int theme_style = 2130968576;
    }
    public static final class color {
        public static final int actionBarSearchViewIconNormal = 2130771968;
        /** the color of font in the action bar
         */
        public static final int action_bar_font_color = 2130771969;
        /** the color of icon in the action bar
         */
        public static final int actionbar_icon_color = 2130771970;
        /** the background color of the action bar
         */
        public static final int actionbar_status_bg = 2130771971;
        /** the color of the background of the action bar
         */
        public static final int bg_ab = 2130771972;
        /** the background color of dialog
         */
        public static final int bg_dialog = 2130771973;
        /** the background color of interface
         */
        public static final int bg_interface = 2130771974;
        public static final int blue_01 = 2130771975;
        public static final int blue_02 = 2130771976;
        public static final int blue_03 = 2130771977;
        public static final int blue_04 = 2130771978;
        public static final int blue_05 = 2130771979;
        public static final int btn_foreground_material = 2130771980;
        public static final int colorButtonNormal = 2130771981;
        /** the background color of action button
         */
        public static final int color_actionbutton_bg = 2130771982;
        /** the color of word in the button
         */
        public static final int color_button_text = 2130771983;
        /** the color of unchecked indicator
         */
        public static final int color_indicator_unchecked = 2130771984;
        /** color of the background
         */
        public static final int default_backgroundcolor = 2130771985;
        public static final int divider_crude = 2130771986;
        public static final int divider_fine = 2130771987;
        public static final int download_button_font_color = 2130771988;
        public static final int download_layout_bg = 2130771989;
        public static final int download_state_font_color = 2130771990;
        public static final int font_ab_title = 2130771991;
        public static final int font_dialog_text = 2130771992;
        public static final int font_dialog_title = 2130771993;
        public static final int font_list_settings_title = 2130771994;
        public static final int font_list_subtitle = 2130771995;
        public static final int font_list_text = 2130771996;
        public static final int font_tab_off = 2130771997;
        public static final int font_tab_on = 2130771998;
        public static final int gradation_01 = 2130771999;
        public static final int gradation_02 = 2130772000;
        public static final int gradation_03 = 2130772001;
        public static final int gradation_04 = 2130772002;
        public static final int gradation_05 = 2130772003;
        public static final int gradation_06 = 2130772004;
        public static final int gradation_07 = 2130772005;
        public static final int gradation_08 = 2130772006;
        public static final int gradation_09 = 2130772007;
        public static final int gradation_10 = 2130772008;
        public static final int gradation_11 = 2130772009;
        public static final int green_01 = 2130772010;
        public static final int green_02 = 2130772011;
        public static final int green_03 = 2130772012;
        public static final int grey = 2130772013;
        public static final int grey_01 = 2130772014;
        public static final int grey_02 = 2130772015;
        public static final int grey_03 = 2130772016;
        public static final int grey_04 = 2130772017;
        public static final int grey_05 = 2130772018;
        public static final int grey_06 = 2130772019;
        public static final int grey_07 = 2130772020;
        public static final int local_package_date_color = 2130772021;
        public static final int local_package_name_color = 2130772022;
        public static final int local_package_size_color = 2130772023;
        public static final int no_package_tips_color = 2130772024;
        public static final int no_package_title_color = 2130772025;
        public static final int onePlusPrimaryColor_device_default = 2130772026;
        public static final int oneplus_contorl_bg_color_appbar_default = 2130772027;
        public static final int oneplus_contorl_bg_color_bottomsheets_default = 2130772028;
        public static final int oneplus_contorl_bg_color_cardview_default = 2130772029;
        public static final int oneplus_contorl_bg_color_default = 2130772030;
        public static final int oneplus_contorl_bg_color_dialogs_default = 2130772031;
        public static final int oneplus_contorl_bg_color_listbg_default = 2130772032;
        public static final int oneplus_contorl_bg_color_menu_default = 2130772033;
        public static final int oneplus_contorl_bg_color_statusbar_default = 2130772034;
        public static final int oneplus_contorl_bg_color_steppers_default = 2130772035;
        public static final int oneplus_contorl_divider_color_default = 2130772036;
        public static final int oneplus_contorl_gesture_bg_color_default = 2130772037;
        public static final int oneplus_contorl_icon_color_accent_active_default = 2130772038;
        public static final int oneplus_contorl_icon_color_accent_inactive_default = 2130772039;
        public static final int oneplus_contorl_icon_color_active_default = 2130772040;
        public static final int oneplus_contorl_icon_color_inactive_default = 2130772041;
        public static final int oneplus_contorl_navigation_bg_color_default = 2130772042;
        public static final int oneplus_contorl_text_color_disable_default = 2130772043;
        public static final int oneplus_contorl_text_color_hint_default = 2130772044;
        public static final int oneplus_contorl_text_color_label_default = 2130772045;
        public static final int oneplus_contorl_text_color_primary_default = 2130772046;
        public static final int oneplus_contorl_text_color_secondary_default = 2130772047;
        /** the color of divider in the number picker
         */
        public static final int oneplus_numberpicker_divider_color_default = 2130772048;
        /** color for errors
         */
        public static final int op_error_color_material_default = 2130772049;
        /** color for grid item background
         */
        public static final int op_grid_item_background_default = 2130772050;
        /** color for search box background
         */
        public static final int op_hint_search_box_background_default = 2130772051;
        public static final int permission_dialog_content_color = 2130772052;
        public static final int permission_dialog_tip_color = 2130772053;
        public static final int progress_bar_background_color = 2130772054;
        public static final int progress_bar_progress_color = 2130772055;
        public static final int red_01 = 2130772056;
        public static final int red_02 = 2130772057;
        public static final int red_03 = 2130772058;
        public static final int red_04 = 2130772059;
        public static final int red_05 = 2130772060;
        public static final int selection_control_disable = 2130772061;
        public static final int selection_control_off = 2130772062;
        public static final int selection_control_on = 2130772063;
        public static final int settings_font_color = 2130772064;
        public static final int system_focus = 2130772065;
        public static final int system_warning = 2130772066;
        public static final int version_info_bg = 2130772067;
        public static final int version_info_font_color = 2130772068;
        public static final int version_name_bg = 2130772069;
        public static final int version_name_font_color = 2130772070;
    }
}
