/*
 * Models push notification payloads that are parsed from JSON, written back to JSON through
 * toJson, and passed between components as Parcelables. The base Notification holds a title, an
 * image URL, a text and a list of Buttons. InApp adds an HTML body and a display mode, and
 * NotificationCenter adds a long text, an icon URL and a default action. Buttons carry Actions
 * that ActionBuilder creates from each action object's numeric type and its meta object.
 * Notification and Action both write their runtime class name into the parcel first, so their
 * CREATORs can reflectively call the matching subclass's public Parcel constructor; every
 * writeToParcel must stay in step with its Parcel constructor's read order.
 */
package com.zalnovio.app.gcm;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalnovio.app.ParseUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class Notification implements Parcelable
{
    // common keys
    private static final String KEY_TITLE          = "title";
    private static final String KEY_IMAGE_URL      = "imageUrl";
    private static final String KEY_TEXT           = "text";
    private static final String KEY_BUTTONS        = "buttons";

    // actions keys
    private static final String KEY_ACTIONS        = "actions";

    // in app keys
    private static final String KEY_HTML           = "html";
    private static final String KEY_DISPLAY        = "display";

    // notification center keys
    private static final String KEY_LONG_TEXT      = "longText";
    private static final String KEY_ICON_URL       = "iconUrl";
    private static final String KEY_DEFAULT_ACTION = "defaultAction";

    // action keys
    private static final String KEY_TYPE           = "type";
    private static final String KEY_META           = "meta";

    /**
     * What a button or default action does. Each concrete subclass needs a public constructor
     * taking a Parcel, because CREATOR looks it up by reflection.
     */
    public abstract static class Action implements Parcelable
    {
        public static final Parcelable.Creator<Action> CREATOR = new Parcelable.Creator<Action>()
        {
            @Override
            public Action createFromParcel(Parcel source)
            {
                Action res = null;
                try
                {
                    // Reads the class name that writeToParcel wrote first; passing false loads the
                    // class without running its static initialisers.
                    Class<?> clazz = Class.forName(source.readString(), false, Action.class.getClassLoader());
                    // Rejects a name that is not an Action subclass, and res then stays null.
                    if (Action.class.isAssignableFrom(clazz))
                    {
                        Constructor<?> ctor = clazz.getConstructor(Parcel.class);
                        // The subclass constructor goes on reading the same parcel, right after
                        // the class name.
                        res = (Action) ctor.newInstance(source);
                    }
                } 
                catch (ClassNotFoundException e){}
                catch (InvocationTargetException e){}
                catch (NoSuchMethodException e){}
                catch (InstantiationException e){}
                catch (IllegalAccessException e){}
                // Any reflection failure is swallowed, so null is returned when the class can't be
                // resolved or built.
                return res;
            }

            @Override
            public Action[] newArray(int size)
            {
                return new Action[size];
            }

        };

        /**
         * Wire values for the JSON "type" field: OPEN_APP is 1 and NAVIGATE_TO_PAGE is 2.
         */
        public enum ActionType 
        { 
            OPEN_APP, 
            NAVIGATE_TO_PAGE; 

            /**
             * For example, NAVIGATE_TO_PAGE gives 2 and OPEN_APP gives 1. The argument must not be
             * null, since a switch on a null enum throws NullPointerException.
             */
            public static int getIntForActionType(ActionType actionType)
            {
                int res = 1;
                switch (actionType)
                {
                    case OPEN_APP:
                        res = 1;
                        break;
                    case NAVIGATE_TO_PAGE:
                        res = 2;
                    default:
                        break;
                }
                return res;
            }

            /**
             * Any value other than 2 maps to OPEN_APP. For example, 0 (ActionBuilder's default
             * when "type" is missing) or 7 both give OPEN_APP.
             */
            public static ActionType getActionTypeForInt(int actionInt)
            {
                ActionType res = OPEN_APP;
                switch (actionInt)
                {
                    case 1:
                        res = OPEN_APP;
                        break;
                    case 2:
                        res = NAVIGATE_TO_PAGE;
                        break;
                    default:
                        res = OPEN_APP;
                        break;
                }
                return res;
            }
        };

        protected ActionType mType;

        /**
         * Private, so only the nested subclasses can create Actions.
         */
        private Action(ActionType type)
        {
            mType = type;
        }

        /**
         * CREATOR has already consumed the class name. An empty or unknown type name makes valueOf
         * throw, which leaves mType null.
         */
        private Action(Parcel in)
        {
            try
            {
                mType = ActionType.valueOf(in.readString());
            }
            catch (IllegalArgumentException exception)
            {
                mType = null;
            }
        }

        @Override
        public int describeContents()
        {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            // Must come first, because CREATOR reads it to choose the subclass.
            dest.writeString(getClass().getName());
            // A null type is written as "", and reading it back turns it into null again.
            dest.writeString((mType == null) ? "" : mType.name());
        }

        public ActionType getType()
        {
            return mType;
        }

        /**
         * Writes the type integer into the given object, or into a new one when json is null.
         * Subclasses call this first and then add their own keys.
         */
        public JSONObject toJson(JSONObject json)
        {
            if (json == null){
                json = new JSONObject();
            }

            try 
            {
                json.put(KEY_TYPE, ActionType.getIntForActionType(mType));
            } 
            catch (JSONException e)
            {
            }
            return json;
        }

        /**
         * Carries no data of its own; any meta object handed to it is ignored.
         */
        public static class OpenApp extends Action 
        {
            private OpenApp(JSONObject json)
            {
                super(ActionType.OPEN_APP);
            }

            public OpenApp(Parcel in) 
            {
                super(in);
            }

            @Override
            public void writeToParcel(Parcel dest, int flags)
            {
                super.writeToParcel(dest, flags);
            }

            @Override
            public JSONObject toJson(JSONObject json)
            {
                return super.toJson(json);
            }
        }

        /**
         * Navigation target identified by page, tab and item ids taken from the action's meta
         * object; any of them may be null.
         */
        public static class JumpToPage extends Action 
        {
            private static final String KEY_PAGE_ID    = "pageId";
            private static final String KEY_TAB_ID     = "tabId";
            private static final String KEY_ITEM_ID    = "itemId";

            private String mPageId = null;
            private String mTabId  = null;
            private String mItemId = null;

            public JumpToPage(Parcel in) 
            {
                // Reads the three ids in the same order that writeToParcel writes them.
                super(in);
                mPageId = in.readString();
                mTabId = in.readString();
                mItemId = in.readString();
            }

            /**
             * json is the meta object passed in by ActionBuilder, not the whole action. When it is
             * null, all ids stay null.
             */
            private JumpToPage(JSONObject json)
            {
                super(ActionType.NAVIGATE_TO_PAGE);
                if (json != null)
                {
                    mPageId = ParseUtils.getStringValueNotNull(json, KEY_PAGE_ID, null);
                    mTabId  = ParseUtils.getStringValueNotNull(json, KEY_TAB_ID, null);
                    mItemId = ParseUtils.getStringValueNotNull(json, KEY_ITEM_ID, null);
                }
            }

            @Override
            public void writeToParcel(Parcel dest, int flags)
            {
                super.writeToParcel(dest, flags);
                dest.writeString(mPageId);
                dest.writeString(mTabId);
                dest.writeString(mItemId);
            }

            @Override
            public JSONObject toJson(JSONObject json)
            {
                JSONObject res = super.toJson(json);
                // Meta is added even when it is empty. For example, with only pageId "p1" set the
                // result is {"type":2,"meta":{"pageId":"p1"}}.
                JSONObject meta = new JSONObject();

                putToJson(meta, KEY_PAGE_ID, mPageId);
                putToJson(meta, KEY_TAB_ID, mTabId);
                putToJson(meta, KEY_ITEM_ID, mItemId);

                try 
                {
                    res.put(KEY_META, meta);
                } 
                catch (JSONException e) 
                {
                }
                return res;
            }

            public String getPageId()
            {
                return mPageId;
            }

            public String getTabId() 
            {
                return mTabId;
            }

            public String getItemId() 
            {
                return mItemId;
            }
        }
    }

    /**
     * A labelled button with an optional icon and the actions it triggers.
     */
    public static class Button implements Parcelable
    {
        public static final Parcelable.Creator<Button> CREATOR = new Parcelable.Creator<Button>()
        {
            @Override
            public Button createFromParcel(Parcel source)
            {
                return new Button(source);
            }

            @Override
            public Button[] newArray(int size)
            {
                return new Button[size];
            }

        };

        private String mTitle;
        private String mIconUrl;
        private ArrayList<Action> mActions;

        public Button(JSONObject json)
        {
            if (json != null)
            {
                mTitle = ParseUtils.getStringValueNotNull(json, KEY_TITLE, null);
                mIconUrl = ParseUtils.getStringValueNotNull(json, KEY_ICON_URL, null);

                // A missing "actions" array leaves mActions null. Array elements that are not
                // objects are skipped.
                JSONArray actions = json.optJSONArray(KEY_ACTIONS);
                if (actions != null)
                {
                    mActions = new ArrayList<Action>();
                    int count = actions.length();
                    for (int i = 0; i < count; i++)
                    {
                        JSONObject action = actions.optJSONObject(i);
                        if (action != null)
                        {
                            // getAction returns null only for null input, so every non-null
                            // element yields an action.
                            Action actionObject = ActionBuilder.getAction(action);
                            if (actionObject != null)
                            {
                                mActions.add(actionObject);
                            }
                        }
                    }
                }
            }
        }

        public Button(Parcel in)
        {
            mTitle = in.readString();
            mIconUrl = in.readString();

            // readTypedList fills an existing list, so a list must exist before the read below.
            if (mActions == null)
            {
                mActions = new ArrayList<Action>();
            }

            in.readTypedList(mActions, Action.CREATOR);
        }

        @Override
        public int describeContents()
        {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            dest.writeString(mTitle);
            dest.writeString(mIconUrl);
            dest.writeTypedList(mActions);
        }

        public String getTitle()
        {
            return mTitle;
        }

        public String getIconUrl()
        {
            return mIconUrl;
        }

        /**
         * An empty list is reported as null, so callers can treat "no actions" and "empty" the
         * same way.
         */
        public ArrayList<Action> getActions()
        {
            return (mActions != null && mActions.size() > 0) ? mActions : null;
        }

        /**
         * Mirrors the JSON constructor. The "actions" key is written only when there is at least
         * one action.
         */
        public JSONObject toJson(JSONObject json)
        {
            if (json == null)
            {
                json = new JSONObject();
            }

            putToJson(json, KEY_TITLE, mTitle);
            putToJson(json, KEY_ICON_URL, mIconUrl);

            if (mActions != null)
            {
                int actionsCount = mActions.size();
                if (actionsCount > 0)
                {
                    JSONArray actionsArray = new JSONArray();
                    for (Action action : mActions)
                    {
                        actionsArray.put(action.toJson(null));
                    }

                    try 
                    {
                        json.put(KEY_ACTIONS, actionsArray);
                    } 
                    catch (JSONException e) 
                    {
                    }
                }
            }
            return json;
        }
    }

    /**
     * Reads the class name written by writeToParcel and calls that subclass's Parcel constructor.
     * Because the name is the runtime class, it always names a concrete subclass when written by
     * this code.
     */
    public static final Parcelable.Creator<Notification> CREATOR = new Parcelable.Creator<Notification>()
    {
        @Override
        public Notification createFromParcel(Parcel source)
        {
            Notification res = null;
            try
            {
                Class<?> clazz = Class.forName(source.readString(), false, Notification.class.getClassLoader());
                if (Notification.class.isAssignableFrom(clazz))
                {
                    Constructor<?> ctor = clazz.getConstructor(Parcel.class);
                    res = (Notification) ctor.newInstance(source);
                }
            } 
            catch (ClassNotFoundException e){}
            catch (NoSuchMethodException e){}
            catch (InvocationTargetException e){}
            catch (InstantiationException e){}
            catch (IllegalAccessException e){}
            
            return res;
        }

        @Override
        public Notification[] newArray(int size)
        {
            return new Notification[size];
        }

    };

    private String mTitle     = null;
    private String mImageUrl  = null;
    private String mText      = null; // general text. Consumer should decide how to show it (as title or text).
    /**
     * Stays null when the JSON had no "buttons" array; the Parcel constructor always sets a list.
     */
    private List<Button> mButtons = null;


    /**
     * Parses the keys shared by all notification kinds; subclass constructors call this and then
     * read their own keys.
     */
    public Notification(JSONObject json)
    {
        if (json != null){
            mTitle = ParseUtils.getStringValueNotNull(json, KEY_TITLE, null);
            mImageUrl = ParseUtils.getStringValueNotNull(json, KEY_IMAGE_URL, null);
            mText = ParseUtils.getStringValueNotNull(json, KEY_TEXT, null);

            // Non-object elements are skipped, so an index passed to getButton can differ from the
            // element's position in the JSON array.
            JSONArray buttons = json.optJSONArray(KEY_BUTTONS);
            if (buttons != null){
                mButtons = new ArrayList<Button>();
                int buttonCount = buttons.length();
                for (int i = 0; i < buttonCount; i++) {
                    JSONObject buttonJson = buttons.optJSONObject(i);
                    if (buttonJson != null){
                        mButtons.add(new Button(buttonJson));
                    }
                }
            }
        }
    }

    public Notification(Parcel in)
    {
        // CREATOR has already consumed the class name; the fields follow in the order
        // writeToParcel writes them.
        mTitle = in.readString();
        mImageUrl = in.readString();
        mText = in.readString();
        if (mButtons == null){
            mButtons = new ArrayList<Button>();
        }
        in.readTypedList(mButtons, Button.CREATOR);
    }

    /**
     * Text-only notification; the title, image and buttons stay null.
     */
    public Notification(String text)
    {
        mText = text;
    }

    /**
     * Skips null values, so absent fields are left out of the JSON instead of being written as
     * JSON null.
     */
    private static void putToJson(JSONObject json, String key, String value)
    {
        if (json != null && key != null && value != null)
        {
            try 
            {
                json.put(key, value);
            }
            catch (JSONException e){}
        }
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Class name first, read back by CREATOR to pick the subclass.
        dest.writeString(getClass().getName());
        dest.writeString(mTitle);
        dest.writeString(mImageUrl);
        dest.writeString(mText);
        dest.writeTypedList(mButtons);
    }

    public String getTitle()
    {
        return mTitle;
    }

    public String getImageUrl()
    {
        return mImageUrl;
    }

    public String getText()
    {
        return mText;
    }

    public int getButtonsCount()
    {
        return mButtons == null ? 0 : mButtons.size();
    }

    public Button getButton(int index)
    {
        // Returns null for an out-of-range index instead of throwing. For example, index 2 with
        // two buttons gives null.
        return (mButtons != null && index >= 0 && mButtons.size() > index) ? mButtons.get(index) : null;
    }



    /**
     * Writes the same keys the JSON constructor reads, leaving out null fields and writing
     * "buttons" only when there is at least one button.
     */
    public JSONObject toJson(JSONObject json)
    {
        if (json == null)
        {
            json = new JSONObject();
        }

        putToJson(json, KEY_TITLE, mTitle);
        putToJson(json, KEY_IMAGE_URL, mImageUrl);
        putToJson(json, KEY_TEXT, mText);

        int buttonsCount = getButtonsCount();
        if (buttonsCount > 0)
        {
            JSONArray buttonsArray = new JSONArray();
            for (int i = 0; i < buttonsCount; i++)
            {
                // getButton can't return null here, because i is always below the count.
                buttonsArray.put(getButton(i).toJson(null));
            }

            try 
            {
                json.put(KEY_BUTTONS, buttonsArray);
            } 
            catch (JSONException e)
            {
            }
        }
        return json;
    }


    /**
     * Notification shown inside the app, with an optional HTML body and a dialog or full-screen
     * display mode.
     */
    public static class InApp extends Notification 
    {
        public enum DisplayType 
        { 
            DIALOG, 
            FULL_SCREEN;

            /**
             * For example, FULL_SCREEN gives 2 and DIALOG gives 1; a null argument throws
             * NullPointerException in the switch.
             */
            public static int getIntForDisplayType(DisplayType displayType)
            {
                int res = 1;
                switch (displayType)
                {
                    case DIALOG:
                        res = 1;
                        break;
                    case FULL_SCREEN:
                        res = 2;
                    default:
                        break;
                }
                return res;
            }

            /**
             * Any value other than 2, including 0 or 5, falls back to DIALOG.
             */
            public static DisplayType getDisplayTypeForInt(int displayInt)
            {
                DisplayType res = DIALOG;
                switch (displayInt)
                {
                    case 1:
                        res = DIALOG;
                        break;
                    case 2:
                        res = FULL_SCREEN;
                        break;
                    default:
                        res = DIALOG;
                        break;
                }
                return res;
            }
        };

        /**
         * DIALOG stays in place when the text constructor is used.
         */
        private DisplayType mDisplay = DisplayType.DIALOG;
        private String mHtml = null;

        public InApp(JSONObject json)
        {
            super(json);
            if (json != null)
            {
                // A missing "display" key defaults to 1, which means DIALOG.
                mDisplay = DisplayType.getDisplayTypeForInt(json.optInt(KEY_DISPLAY, 1));
            }

            mHtml = ParseUtils.getStringValueNotNull(json, KEY_HTML, null);
        }

        public InApp(Parcel in) 
        {
            super(in);
            // An unreadable display name falls back to DIALOG, unlike Action, which falls back to
            // a null type.
            try
            {
                mDisplay = DisplayType.valueOf(in.readString());
            }
            catch (IllegalArgumentException exception)
            {
                mDisplay = DisplayType.DIALOG;
            }
            mHtml = in.readString();
        }

        public InApp(String text)
        {
            super(text);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            super.writeToParcel(dest, flags);
            dest.writeString((mDisplay == null)? "" : mDisplay.name());
            dest.writeString(mHtml);
        }

        public DisplayType getDisplayType()
        {
            return mDisplay;
        }

        public String getHtml()
        {
            return mHtml;
        }

        @Override
        public JSONObject toJson(JSONObject json)
        {
            JSONObject res = super.toJson(json);
            putToJson(res, KEY_HTML, mHtml);
            try 
            {
                // The display mode is written as its integer, matching what the JSON constructor
                // parses.
                res.put(KEY_DISPLAY, DisplayType.getIntForDisplayType(mDisplay));
            } 
            catch (JSONException e)
            {
            }
            return res;
        }
    }

    /**
     * Notification meant for a notification list, with a long text, an icon and a single default
     * action.
     */
    public static class NotificationCenter extends Notification 
    {
        private String mLongText = null;
        private String mIconUrl  = null;
        /**
         * Filled from JSON with at most one action, which is kept in a list so it can be parceled
         * as a typed list.
         */
        private ArrayList<Action> mDefaultAction = null;

        public NotificationCenter(JSONObject json)
        {
            super(json);
            mLongText = ParseUtils.getStringValueNotNull(json, KEY_LONG_TEXT, null);
            mIconUrl = ParseUtils.getStringValueNotNull(json, KEY_ICON_URL, null);

            // Only a single object under "defaultAction" is read; an array there is ignored by
            // optJSONObject.
            JSONObject defaultAction = json.optJSONObject(KEY_DEFAULT_ACTION);
            if (defaultAction != null)
            {
                Action action = ActionBuilder.getAction(defaultAction);
                if (action != null)
                {
                    mDefaultAction = new ArrayList<Action>();
                    mDefaultAction.add(action);
                }
            }
        }

        public NotificationCenter(Parcel in) 
        {
            super(in);
            mLongText = in.readString();
            mIconUrl = in.readString();
            // readTypedList needs an existing list to fill.
            if (mDefaultAction == null)
            {
                mDefaultAction = new ArrayList<Action>();
            }

            in.readTypedList(mDefaultAction, Action.CREATOR);
        }

        public NotificationCenter(String text)
        {
            super(text);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            super.writeToParcel(dest, flags);
            dest.writeString(mLongText);
            dest.writeString(mIconUrl);
            dest.writeTypedList(mDefaultAction);
        }

        public String getLongText()
        {
            return mLongText;
        }

        public String getIconUrl()
        {
            return mIconUrl;
        }

        /**
         * With no stored list, returns a new one-element list holding an OpenApp action, so
         * callers without a default action still get something to perform.
         */
        public ArrayList<Action> getDefaultAction()
        {
            ArrayList<Action> res;
            if (mDefaultAction != null)
            {
                res = mDefaultAction;
            }
            else
            {
                res = new ArrayList<Action>();
                // The cast selects the JSONObject constructor, because a bare null would be
                // ambiguous with the Parcel constructor.
                res.add(new Action.OpenApp((JSONObject) null));
            }
            return res;
        }

        @Override
        public JSONObject toJson(JSONObject json)
        {
            JSONObject res = super.toJson(json);
            putToJson(res, KEY_LONG_TEXT, mLongText);
            putToJson(res, KEY_ICON_URL, mIconUrl);

            // Only the first action is written, matching the single object the JSON constructor
            // reads.
            if (mDefaultAction != null && mDefaultAction.size() > 0)
            {
                Action defaultAction = mDefaultAction.get(0);
                try 
                {
                    res.put(KEY_DEFAULT_ACTION, defaultAction.toJson(null));
                }
                catch (JSONException e)
                {
                }
            }

            return res;
        }
    }

    /**
     * Turns an action object into the subclass chosen by its "type", handing that subclass the
     * "meta" object.
     */
    private final static class ActionBuilder{
        public static Action getAction(JSONObject actionJson)
        {
            Action action = null;
            if (actionJson != null)
            {
                // A missing or non-numeric "type" gives 0, which getActionTypeForInt maps to
                // OPEN_APP.
                int actionTypeInt = actionJson.optInt(KEY_TYPE, 0);
                JSONObject meta = actionJson.optJSONObject(KEY_META);
                switch (Action.ActionType.getActionTypeForInt(actionTypeInt))
                {
                    case NAVIGATE_TO_PAGE:
                        action = new Action.JumpToPage(meta);
                        break;
                    case OPEN_APP:
                    default:
                        action = new Action.OpenApp(meta);
                        break;
                }
            }
            return action;
        }
    }
}
