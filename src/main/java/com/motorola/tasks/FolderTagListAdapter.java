/*
 * Fills a tag list from a tags cursor: each row shows the tag name with its account on a second,
 * smaller line, plus a count of events and, if known, an overdue count in brackets. The counts
 * come from two side maps keyed by tag id, which updateAssociations and updateOverdue rebuild from
 * separate cursors. Each update clears its map and calls notifyDataSetChanged so bindView reads
 * the new numbers. A tag with no entry in a map shows "0" and no bracket.
 */
package com.motorola.tasks;

import android.accounts.Account;
import android.content.Context;
import android.database.Cursor;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.motorola.tasks.provider.Tasks;

import java.util.HashMap;

/**
* Adapter for the items contained in the task_folder lists.
*/
class FolderTagListAdapter extends CursorAdapter {

    public static final String TAG = "FolderTagListAdapter";
   private final LayoutInflater mInflater;
   private final Context mContext;

   /**
    * Maps a tag id to its AssociationsDataElement. Values are typed Object, so bindView casts them
    * back. Keys are boxed Longs, so lookups must pass a long id, not an int.
    */
   private HashMap<Long,Object> mAssociationsMap = new HashMap<Long,Object>();
   /**
    * Same keying as mAssociationsMap, holding OverdueDataElement values.
    */
   private HashMap<Long,Object> mOverdueMap =  new HashMap<Long,Object>();

   private class AssociationsDataElement{

      public long mTagID= 0;
      public int mEventCount =0;

      public AssociationsDataElement(long tagID,int eventCount) {
         mTagID = tagID;
         mEventCount = eventCount;
      }
   }

   private class OverdueDataElement{

      public long mTagID= 0;
      public int mEventCount =0;

      public OverdueDataElement(long tagID,int eventCount) {
         mTagID = tagID;
         mEventCount = eventCount;
      }
   }

   /**
    * Constructor.
    * @param context The context
    * @param cursor The query cursor
    */
   public FolderTagListAdapter(Context context, Cursor cursor) {
      // Auto-requery is off, so the adapter never requeries this cursor on its own.
      super(context, cursor, false /* autoRequery */);
      mContext = context;
      mInflater = (LayoutInflater)context.getSystemService(
              Context.LAYOUT_INFLATER_SERVICE);

   }

   @Override
   public void bindView(View view, Context context, Cursor cursor) {
      String tagCount ="0";
      String overdueCount =null;
      final TextView tagNameView = (TextView)view.findViewById(R.id.tag_item_name);
      final TextView tagCountView = (TextView)view.findViewById(R.id.tag_item_count);
      String tag_name = cursor.getString(TaskUtility.TAGS_NAME_INDEX);
      // The cast holds only because newView inflates folder_tag_list_item, whose root must be a
      // FolderTagListItem.
      FolderTagListItem listItem = (FolderTagListItem)view;

      final int tag_id = cursor.getInt(TaskUtility.TAGS_ID_INDEX);
      final boolean is_untagged =
            cursor.getInt(TaskUtility.TAGS_IS_UNTAGGED_INDEX) == Tasks.Tags.VALUE_IS_UNTAGGED;
      if(is_untagged){
         tag_name = context.getString(R.string.untagged);
      }

      String accName = cursor.getString(TaskUtility.TAGS_ACCOUNT_NAME_INDEX);
      String accType = cursor.getString(TaskUtility.TAGS_ACCOUNT_NAME_TYPE_INDEX);

      // Attaching the tag info to the row lets FolderTagListItem answer getTagInformation and
      // isDropTarget without the cursor.
      final TagInformation tagInfo = new TagInformation(tag_id,tag_name,is_untagged, new Account(accName, accType));
      listItem.bindTagInformation(tagInfo);

      // A missing entry leaves tagCount at "0" rather than blank.
      AssociationsDataElement data =(AssociationsDataElement)mAssociationsMap.get(cursor.getLong(TaskUtility.TAGS_ID_INDEX));
      Log.i(TAG,"bindView, search(id) ="+cursor.getLong(TaskUtility.TAGS_ID_INDEX));
      if(data ==null){
         Log.i(TAG,"Can't find Associations of"+cursor.getLong(TaskUtility.TAGS_ID_INDEX));
      }else{
         Log.i(TAG,"Found Associations of"+cursor.getLong(TaskUtility.TAGS_ID_INDEX));
         tagCount = ""+data.mEventCount;
      }

      // A missing entry leaves overdueCount null, which later picks the plain count with no
      // bracket.
      OverdueDataElement overdueData =(OverdueDataElement)mOverdueMap.get(cursor.getLong(TaskUtility.TAGS_ID_INDEX));
      Log.i(TAG,"bindView, search(id) ="+cursor.getLong(TaskUtility.TAGS_ID_INDEX));
      if(overdueData ==null){
         Log.i(TAG,"Can't find Overdue of"+cursor.getLong(TaskUtility.TAGS_ID_INDEX));
      }else{
         overdueCount = ""+overdueData.mEventCount;
         Log.i(TAG,"Found Overdue of"+cursor.getLong(TaskUtility.TAGS_ID_INDEX)+overdueCount);
      }

      SpannableStringBuilder tagBld = new SpannableStringBuilder();
      tagBld.append(tag_name);
      // Show associated account below tag name
      tagBld.append('\n');
      // A local account shows the localized local-tasks label instead of its raw account name.
      if(TaskUtility.isLocalAccount(new Account(accName, accType))) {
         tagBld.append(mContext.getString(R.string.name_local_tasks_account));
      } else {
         tagBld.append(accName);
      }
      TextAppearanceSpan accSpan = new TextAppearanceSpan(mContext,
            android.R.style.TextAppearance_Small);
      // The span starts one past the tag name to skip the newline, so only the account line is
      // small. Example: "Work" and "a@b" give "Work\na@b" and a span from 5 to 8.
      tagBld.setSpan(accSpan, tag_name.length() + 1, tagBld.length(),
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      tagNameView.setText(tagBld);
      // Show the overdue count in brackets after the tag count
      if(overdueCount !=null){
         SpannableStringBuilder bld = new SpannableStringBuilder();
         TextAppearanceSpan span = new TextAppearanceSpan(mContext
               ,R.style.TextAppearance_FolderTagListItem_OverdueCount);
         // Example: tagCount "3" and overdueCount "12" give "3(12)". The span runs from 2 to 4, so
         // it styles only "12" and not the brackets.
         String newCount=tagCount+"("+overdueCount+")";
         bld.append(newCount);
         bld.setSpan(span,tagCount.length()+1, tagCount.length()+1+overdueCount.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
         tagCountView.setText(bld);
      }else{
         tagCountView.setText(tagCount);
      }
   }

   @Override
   public View newView(Context context, Cursor cursor, ViewGroup parent) {
      return mInflater.inflate(R.layout.folder_tag_list_item,parent, false);
   }

   /**
    * Notifies the adapter that the content has changed.
    */
   public void refresh() {
      onContentChanged();
   }

   /**
    * Returns id of the associated item at the supplied position.
    * @param position The position
    * @return The id
    */
   public long getId(int position) {
      // getItem returns the adapter's cursor moved to that position, so the id is read from that
      // row.
      Cursor cursor = (Cursor)getItem(position);
      return cursor.getLong(TaskUtility.TAGS_ID_INDEX);
   }
   /**
    * Rebuilds the event counts per tag id. Rows are read with moveToNext from the cursor's current
    * position, so the cursor must sit before its first row. A repeated tag id keeps the last
    * count. The cursor is not closed here.
    */
   public void updateAssociations(Cursor cursor){
      Log.i(TAG,"updateAssociations" );
      mAssociationsMap.clear();
      // A null or empty cursor leaves the map empty, so every row falls back to "0".
      if(cursor==null||cursor.getCount()==0){
         Log.d(TAG,"updateAssociations, no associations");
      }else{
         while(cursor.moveToNext()){
            AssociationsDataElement data = new AssociationsDataElement(cursor.getLong(TaskUtility.ASSOCIATIONS_TAGS_ID_INDEX),
                  cursor.getInt(TaskUtility.ASSOCIATIONS_TAGS_GROUP_INDEX));
            mAssociationsMap.put(cursor.getLong(TaskUtility.ASSOCIATIONS_TAGS_ID_INDEX),data);
            Log.i(TAG,"id ="+cursor.getLong(TaskUtility.ASSOCIATIONS_TAGS_ID_INDEX)
                  +" count = "+cursor.getInt(TaskUtility.ASSOCIATIONS_TAGS_GROUP_INDEX));
         }
      }
      // Rebinds the visible rows so they pick up the new counts.
      notifyDataSetChanged();
   }

   /**
    * Rebuilds the overdue counts per tag id, following the same cursor-position and duplicate
    * rules as updateAssociations.
    */
   public void updateOverdue(Cursor cursor){
      Log.i(TAG,"updateOverdue" );
      mOverdueMap.clear();
      if(cursor==null||cursor.getCount()==0){
         Log.d(TAG,"updateOverdue, no overdue");
      }else{
         while(cursor.moveToNext()){
            OverdueDataElement data = new OverdueDataElement(cursor.getLong(TaskUtility.ASSOCIATIONS_OVERDUE_ID_INDEX),
                  cursor.getInt(TaskUtility.ASSOCIATIONS_OVERDUE_GROUP_INDEX));
            mOverdueMap.put(cursor.getLong(TaskUtility.ASSOCIATIONS_OVERDUE_ID_INDEX),data);
            Log.i(TAG,"id ="+cursor.getLong(TaskUtility.ASSOCIATIONS_OVERDUE_ID_INDEX)
                  +" count = "+cursor.getInt(TaskUtility.ASSOCIATIONS_OVERDUE_GROUP_INDEX));
         }
      }
      // Rebinds the visible rows so the brackets appear or disappear.
      notifyDataSetChanged();
   }


}
