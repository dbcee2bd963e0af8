package com.twofortyfouram.locale.api;

/** Resource ids of the Locale API. */
@SuppressWarnings("javadoc")
public final class R {

    public static final class string {

        /**
         * Label for the save menu item.
         * <p>
         * Type: STRING
         */
        public static final int twofortyfouram_locale_menu_save = 2131296370;

        /**
         * Label for the don't save menu item.
         * <p>
         * Type: STRING
         */
        public static final int twofortyfouram_locale_menu_dontsave = 2131296368;

        /**
         * Label for the help menu item.
         * <p>
         * Type: STRING
         */
        public static final int twofortyfouram_locale_menu_help = 2131296369;

        /**
         * The format string for the breadcrumb.
         * <p>
         * Type: STRING
         */
        public static final int twofortyfouram_locale_breadcrumb_format;

        /**
         * The string to insert between each breadcrumb.
         * <p>
         * Type: STRING
         */
        public static final int twofortyfouram_locale_breadcrumb_separator;

        static {
            twofortyfouram_locale_breadcrumb_format = 2131296366;
            twofortyfouram_locale_breadcrumb_separator = 2131296367;
        }
    }

    /**
     * Class to contain all style classes that the Locale API provides.
     */
    public static final class style {

        /**
         * A Theme using a dark color scheme.
         */
        public static final int Theme_Locale_Dark = 2131492904;

        /**
         * A dialog Theme.
         */
        public static final int Theme_Locale_Dialog = 2131492905;

        /**
         * A Theme using a light color scheme.
         */
        public static final int Theme_Locale_Light = 2131492906;
        public static final int MotorolaListViewHackStyle=2131493033;
    }

    /**
     * Menu item ids.
     */
    public static final class id {

        /**
         * Menu item for saving data.
         * <p>
         * Type: MENU_ITEM
         */
        public static final int twofortyfouram_locale_menu_save = 2131755041;

        /**
         * Menu item for discarding data.
         * <p>
         * Type: MENU_ITEM
         */
        public static final int twofortyfouram_locale_menu_dontsave = 2131755039;

        /**
         * Menu item for help.
         * <p>
         * Type: MENU_ITEM
         */
        public static final int twofortyfouram_locale_menu_help = 2131755040;
    }

    /**
     * Drawable resources of the menu items.
     */
    public static final class drawable {

        /**
         * Save icon.
         * <p>
         * Type: DRAWABLE
         */
        public static final int twofortyfouram_locale_ic_menu_save = 2130838010;

        /**
         * Discard icon.
         * <p>
         * Type: DRAWABLE
         */
        public static final int twofortyfouram_locale_ic_menu_dontsave = 2130838008;

        /**
         * Help icon.
         * <p>
         * Type: DRAWABLE
         */
        public static final int twofortyfouram_locale_ic_menu_help = 2130838009;
    }

    /**
     * Menu resources.
     */
    public static final class menu {

        /**
         * Menu resource with help, save and don't save items.
         * <p>
         * Type: MENU
         */
        public static final int twofortyfouram_locale_help_save_dontsave = 2131820546;
    }

    /**
     * Integer resources.
     */
    @SuppressWarnings("javadoc")
    public static final class integer {

        /**
         * Maximum length of the blurb.
         */
        public static final int twofortyfouram_locale_maximum_blurb_length = 2131427328;
    }
}
