/*
 * Activity that hosts JournalVideoFragment in the album_dialog layout. It copies the entry, file
 * and share identifiers from the launching intent into the fragment's arguments.
 */
package com.velbevik.view.fragment.journal;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.journal.list.dialog.JournalVideoFragment;
import com.tahiti.R;

public class JournalVideoActivity extends BaseMtripActivity {



    @Override
    public final void exitFlow() {

        // Leaving the flow simply finishes this activity.
        finish();

    }


    @Override
    public final void initGeneratedState(Bundle savedInstanceState) {
        super.initGeneratedState(savedInstanceState);
        setContentView(R.layout.album_dialog);
        FragmentManager fragmentManager = this.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        JournalVideoFragment videoFragment = new JournalVideoFragment();
        Bundle mBundle = new Bundle();

        Intent intent = this.getIntent();
        if (intent != null) {
            mBundle.putString("KY_JEIDLOCAL1", intent.getStringExtra("KY_JEIDLOCAL1"));
            mBundle.putString("videoFileName", intent.getStringExtra("videoFileName"));
            mBundle.putString("pictureName", intent.getStringExtra("pictureName"));
            // A missing int extra becomes -1 in the arguments, so the fragment can tell it apart
            // from a real id.
            mBundle.putInt("journalIdShare", intent.getIntExtra("journalIdShare", -1));
            mBundle.putInt("entryIdShare", intent.getIntExtra("entryIdShare", -1));
            mBundle.putInt("user_id", intent.getIntExtra("user_id", -1));

        }

        videoFragment.setArguments(mBundle);
        // When the container already holds a restored fragment, as after recreation, no second one
        // is added and the new arguments bundle goes unused. The commit is then empty.
        if (fragmentManager.findFragmentById(R.id.fragment_container_album) == null)
            fragmentTransaction.add(R.id.fragment_container_album, videoFragment);
        fragmentTransaction.commit();
    }


}
