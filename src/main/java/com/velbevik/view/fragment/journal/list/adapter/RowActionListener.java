/*
 * Callbacks through which journal rows reach their host: dialogs, delete, video, sharing and
 * publishing. It also supplies the user id and the lock state that the host uses to block edits.
 */
package com.velbevik.view.fragment.journal.list.adapter;

public interface RowActionListener {

   int getUserId();

   void showPictureDialog(int position, long idEntryLocal);

   void showNoteDialog(String localNoteId);

   void deleteEntry(String entryIdLocal);

   void openVideo(String videoFileName,
                  String pictureName,
                  int journalIdShare,
                  int entryIdShare,
                  int userId,
                  String journalIdLocal);

   void showEditDialog(String entryIdLocal);

   void openJournal(String journalIdLocal);

   void onPublish();

   boolean isLocked();

}
