/*
 * Models one tag (id, display name, placeholder flag and owning account) and gathers the
 * content-provider reads and writes for tags and for event-to-tag links. Tag rows live in
 * Tasks.Tags and are filtered by account name and type. An event's tags are rows in
 * Tasks.Associations that pair event_id with tag_id. Each account has a placeholder row with
 * is_untagged=1; an event saved with no tags is linked to it, and the tag lists leave it out,
 * adding it back by hand where needed. Instances also move between components as Parcelables,
 * written and read in one fixed field order.
 */
package com.motorola.tasks;

import android.accounts.Account;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.motorola.tasks.provider.Tasks;

import java.util.ArrayList;

/**
 * Represent all tag related information
 * Provide all tag related DB operations
 */

public class TagInformation implements Parcelable{

    /**
     * Row _id of the tag in Tasks.Tags, or ALL_TAGS_ID for the pseudo entry that stands for every
     * tag.
     */
    private int id;
    /**
     * True only for an account's placeholder tag; every query path that builds a real tag passes
     * false.
     */
    private boolean is_untagged;
    /**
     * Display text; for the placeholder and all-tags entries it is a localized string, not the
     * stored name.
     */
    private String name;
    /**
     * Owning account; null for the ALL_TAGS_ID pseudo entry.
     */
    private Account account;

    // static variables

    private static final String LOG_TAG = "TagInformation";
    // WHERE clause for account
    private static final String ACCOUNT_WHERE = "account_name=? AND account_type=?";

    /**
     * Pseudo id meaning no tag filter; getTagInfoByTagId turns it into a localized all-tags entry
     * without querying. The same -1 is also the not-found result of getTagIdByTagName and
     * getUntaggedIdByAccount.
     */
    public static final int ALL_TAGS_ID = -1;
    /**
     * Callers pass true only for an account's placeholder tag.
     */
    TagInformation(int id,String name,boolean isUntagged,Account acc){
        this.id = id;
        this.name = name;
        this.is_untagged=isUntagged;
        account=acc;
    }

    /**
     * Reads fields in the exact order writeToParcel writes them: int id, string name, one byte for
     * the flag (1 means true), then the account. Changing one side without the other corrupts
     * every parceled tag.
     */
    private TagInformation(Parcel in){
        id = in.readInt();
        name = in.readString();
        is_untagged = in.readByte()==1;
        account = in.readParcelable(Account.class.getClassLoader());
    }

    public int getId(){
        return id;
    }
    public String getName(){
        return name;
    }
    public Account getAccount() {
        return account;
    }
    public boolean checkUntagged(){
        return is_untagged;
    }
    @Override
    public String toString() {
        // Returns the display name, so any view that renders the object as text shows the tag
        // label.
        return name;
    }
    /**
     * Return  all tag informations associated by the event Id inclued tag_id and name
     */
    public static ArrayList<TagInformation> getTagsByEventId(Context context,int event_id){
        // Always returns a list, empty when there is no cursor or no rows; the cursor is closed on
        // every path.
        ArrayList<TagInformation> tagArray = new ArrayList<TagInformation>();
        String[] TAG_INFO_PROJECTION = {
                "_id",
                "tag_id",
                "name",
                "account_name",
                "account_type"
        };

        // Index 1 is tag_id, not the association row's own _id at index 0, so each result carries
        // the tag's id.
        final int ID_COLUMN = 1;
        final int NAME_COLUMN = 2;
        final int ACCOUNT_NAME_COLUMN = 3;
        final int ACCOUNT_TYPE_COLUMN = 4;

        // event_id is concatenated into the selection. Placeholder links are excluded, so an event
        // saved untagged yields an empty list. Rows come back sorted by tag name.
        final String WHERE = "is_untagged=0 AND event_id=" + event_id  ;
        Cursor cursor = context.getContentResolver().query(Tasks.Associations.CONTENT_URI,
                                        TAG_INFO_PROJECTION ,WHERE,null,"name");
        if(cursor == null || cursor.getCount() == 0){
            tagArray.clear();
            if(cursor!=null){
                cursor.close();
            }
        } else {
            while(cursor.moveToNext() == true){
                Account acct = new Account(cursor.getString(ACCOUNT_NAME_COLUMN),
                                           cursor.getString(ACCOUNT_TYPE_COLUMN));
                TagInformation tag = new TagInformation(cursor.getInt(ID_COLUMN),
                                                        cursor.getString(NAME_COLUMN),
                                                        false, acct);
                tagArray.add(tag);
            }
            cursor.close();
        }
        return tagArray;
    }


    /**
     * Replaces all links of the event: every existing row for event_id is deleted first, then one
     * row is inserted per tag, in list order. An empty list instead links the event to its
     * account's placeholder tag. list must not be null. The result is true on every path, even
     * when the placeholder link is not written.
     */
    public static boolean saveTagInfomation(Context context, final int event_id, ArrayList<TagInformation> list){
        ContentValues values = new ContentValues();
        final String WHERE = "event_id=" + event_id  ;
        context.getContentResolver().delete(Tasks.Associations.CONTENT_URI,WHERE,null);
        if(list.isEmpty()){
            //if check list_count == 0, mean that dosn't choose any tag,
            //in this case, we add a untagged association.
            addUntaggedAssociation(context, event_id);
        }else{
            for(int i = 0 ;i < list.size();i++){
                // The reused ContentValues is cleared so each insert carries only this tag's pair.
                values.clear();
                values.put("event_id",event_id);
                values.put("tag_id",list.get(i).getId());
                context.getContentResolver().insert(Tasks.Associations.CONTENT_URI,values);
            }
        }
        return true;
    }

    /**
     * Insert a untagged association for the event
     *
     * @param context  The context.
     * @param eventId         The event ID.
     */

    public static boolean addUntaggedAssociation(Context context, final int eventId)
    {
        ContentValues values = new ContentValues();
        boolean ret =false; // false: failed ; true: success
        // The account is taken from the event itself because the placeholder tag is per account.
        // With no account found, nothing is inserted and false is returned.
        Account act = TaskUtility.getAccountByEventId(context, eventId);
        if(act != null){
            int untaggedId = getUntaggedIdByAccount(context, act);
            values.put("event_id",eventId);
            values.put("tag_id",untaggedId);
            context.getContentResolver().insert(Tasks.Associations.CONTENT_URI,values);
            ret =true;
        }
        return ret;
    }
    /**
     * return the tag id with the given information
     *
     * @param context  The context.
     * @param account The account for the tag name
     * @param tagname The tag name.
     * return -1 : if fail to get tag ID
     */
    public static int getTagIdByTagName(Context context, Account account, String tagname)
    {
        // Starts at -1, which stays the result for an empty or null name, a missing cursor or no
        // matching row.
        int id = -1;
        String[] ID_ONLY_PROJECTION = new String[] {
                "_id"
        };

        // account is dereferenced only inside this branch, so it may be null only when tagname is
        // empty.
        if(!TextUtils.isEmpty(tagname)){
            // Exact-match selection on account name, type and tag name, all bound as arguments.
            // Placeholder rows are not filtered out, and only the first match's _id is used.
            String where = ACCOUNT_WHERE + " AND " +
                            "name" +
                            " = ?";
            String[] selectArgs = new String[] {account.name,account.type,tagname};
            Cursor cur = context.getContentResolver()
                    .query(Tasks.Tags.CONTENT_URI,
                            ID_ONLY_PROJECTION,
                            where,
                            selectArgs,
                            null);

            if (cur != null) {
                if (cur.moveToNext()) {
                    id = cur.getInt(0);
                }
                cur.close();
            }
        }

        return id;
    }

    /**
     * Lists the account's real tags, placeholder excluded, sorted by name. Returns an empty list
     * when the cursor is null or has no rows. account must not be null.
     */
    public static ArrayList<TagInformation> getTagsByAccount(Context context, Account account)
    {
        final String sort = "name";
        ArrayList<TagInformation> arrays = new ArrayList<TagInformation>();
        final int NAME_COLUMN = 1;
        final int ID_COLUMN = 0;

        final String[] projection = new String[] {
                "_id",
                "name"
        };
        final String where = ACCOUNT_WHERE + " and is_untagged = 0";
        final String[] args = new String[]{
                account.name,
                account.type
        };
        final Cursor cursor = context.getContentResolver().query(Tasks.Tags.CONTENT_URI,
                                                                 projection,where,args,sort);
        if(cursor != null){
            if(cursor.getCount() == 0){
                cursor.close();
            } else {
                while(cursor.moveToNext() == true){
                    int id = cursor.getInt(ID_COLUMN);
                    String name = cursor.getString(NAME_COLUMN);
                    TagInformation tag = new TagInformation(id,name, false, account);
                    arrays.add(tag);
                }
                cursor.close();
            }
        }
        return arrays;
    }

    /**
     * Builds an account's full pick list: real tags sorted by name, then the placeholder appended
     * last under the localized untagged label. The placeholder entry is added even when its lookup
     * fails, and its id is then -1.
     */
    public static ArrayList<TagInformation> getTagsAllByAccount(Context context,Account account){
        ArrayList<TagInformation> arrays = new ArrayList<TagInformation>();
        arrays.addAll(getTagsByAccount(context, account));
        int untagged = getUntaggedIdByAccount(context, account);
        TagInformation unTag =new  TagInformation(untagged, context.getResources().getString(R.string.untagged),
                                                    true, account);
        arrays.add(unTag);
        return arrays;
    }

    /**
     * Finds the _id of the account's placeholder tag (is_untagged=1). Returns -1 and logs an error
     * when none exists; if several rows match, the first one returned wins.
     */
    public static int getUntaggedIdByAccount(Context context,Account account)
    {
        final int ID_COLUMN = 0;
        final String where = ACCOUNT_WHERE +
                                " AND " +
                                "is_untagged" +
                                "=1" ;
        final String[] args = new String[] {
                account.name,
                account.type
        };
        final String[] projection = new String[] {
                "_id"
        };
        Cursor cursor = context.getContentResolver().query(Tasks.Tags.CONTENT_URI, projection, where, args, null);
        if (cursor == null || cursor.getCount() == 0){
            if(cursor != null) {
                cursor.close();
            }
            Log.e(LOG_TAG, "can not get untagged id");
            return -1;
        } else {
            cursor.moveToNext();
            int tag_id = cursor.getInt(ID_COLUMN);
            cursor.close();
            return tag_id;
        }
    }

    /**
     * Returns the all-tags pseudo entry for ALL_TAGS_ID without a query, the stored tag for any
     * other id, or null when no row matches or the cursor is null.
     */
    public static TagInformation getTagInfoByTagId(Context context,int tag_id)
    {
        final int NAME_COLUMN = 0;
        final int IS_UNTAGGED_COLUMN =1;
        final int ACC_NAME_COLUMN = 2;
        final int ACC_TYPE_COLUMN = 3;

        TagInformation information = null;
        if(tag_id == ALL_TAGS_ID) {
            String name = context.getResources().getString(R.string.all_tags);
            information = new TagInformation(ALL_TAGS_ID, name, false, null);
        } else {
            final String[] projection = new String[] {
                    "name",
                    "is_untagged",
                    "account_name",
                    "account_type"
            };
            final Cursor cursor = context.getContentResolver().query(Tasks.Tags.CONTENT_URI,
                    projection, "_id =" + tag_id, null, null);

            if (cursor != null) {
                if (cursor.getCount() == 0) {
                    cursor.close();
                } else {
                    if (cursor.moveToNext()) {
                        String name = cursor.getString(NAME_COLUMN);
                        int is_untagged = cursor.getInt(IS_UNTAGGED_COLUMN);
                        // Placeholder rows get the localized untagged label instead of their
                        // stored name, the same label getTagsAllByAccount uses.
                        if (is_untagged == Tasks.Tags.VALUE_IS_UNTAGGED) {
                            name = context.getString(R.string.untagged);
                        }
                        String account_name = cursor.getString(ACC_NAME_COLUMN);
                        String account_type = cursor.getString(ACC_TYPE_COLUMN);
                        Account acc = new Account(account_name, account_type);
                        information = new TagInformation(tag_id, name, is_untagged == Tasks.Tags.VALUE_IS_UNTAGGED, acc);
                    }
                    cursor.close();
                }
            }
        }
        return information;
    }

    /**
     * Required by the Parcelable contract; createFromParcel delegates to the private parcel
     * constructor.
     */
    public static Parcelable.Creator<TagInformation> CREATOR = new Parcelable.Creator<TagInformation>() {
        public TagInformation createFromParcel(Parcel in) {
            return new TagInformation(in);
        }

        public TagInformation[] newArray(int size) {
            return new TagInformation[size];
        }
    };


    public int describeContents() {
        return 0;
    }

    /**
     * Writes fields in the order the parcel constructor reads them. The boolean goes as a byte
     * encoded 1 or 0, and the Parcelable account is written with the same flags.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(id);
        out.writeString(name);
        out.writeByte((byte) (is_untagged ? 1 : 0));
        out.writeParcelable(account,flags);
    }


}
