package yb;

import android.content.Context;
import android.database.Cursor;

import com.norvotix.utils.AppUtils;
import com.norvotix.utils.ContentDownloader;
import com.google.firebase.auth.FirebaseAuth;

import java.util.HashMap;
import java.util.Map;

import bc.ProgressDatabase;
import bc.UserDatabase;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import com.google.firebase.auth.FirebaseUser;

/**
 * Syncs the signed-in user's progress with the Realtime Database, under
 * v1/users/<user id>/progress, one child per item keyed "language_course_level_item" holding its
 * state. Remote items missing locally are added to the user database, the content they reached is
 * checked (ContentDownloader.checkContent), then every local item is uploaded.
 */
public class SignInSyncJob extends SyncTask {

    /**
     * forceAdRefresh and signInType steer the caller's own follow-up (ads, restoreBackup); the
     * progress sync is the same for every sign-in.
     */
    public void start(Context context, boolean forceAdRefresh, int signInType) {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null || user.isAnonymous()) {
            finish(false);
            return;
        }
        final DatabaseReference progressRef = FirebaseDatabase.getInstance().getReference("v1").child("users").child(AppUtils.getUserId(context, user)).child("progress");
        progressRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                try {
                    ProgressDatabase progress = new ProgressDatabase(context);
                    if (snapshot.getValue() instanceof Map) {
                        for (Map.Entry<?, ?> entry : ((Map<?, ?>) snapshot.getValue()).entrySet()) {
                            String[] key = String.valueOf(entry.getKey()).split("_");
                            int language = Integer.parseInt(key[0]);
                            int course = Integer.parseInt(key[1]);
                            int level = Integer.parseInt(key[2]);
                            int item = Integer.parseInt(key[3]);
                            if (progress.getState(language, course, level, item, false) == -1) {
                                progress.setState(language, course, level, item, Integer.parseInt(String.valueOf(entry.getValue())));
                            }
                        }
                    }
                    ContentDownloader.getInstance(context, false).checkContent(context);

                    Map<String, Object> upload = new HashMap<>();
                    Cursor cursor = UserDatabase.open(context).rawQuery("SELECT LanguageID, CourseID, LevelID, ItemID, State FROM Progress", null);
                    while (cursor.moveToNext()) {
                        upload.put(cursor.getInt(0) + "_" + cursor.getInt(1) + "_" + cursor.getInt(2) + "_" + cursor.getInt(3), cursor.getInt(4));
                    }
                    cursor.close();
                    if (upload.isEmpty()) {
                        finish(true);
                    } else {
                        progressRef.updateChildren(upload).addOnCompleteListener(task -> finish(task.isSuccessful()));
                    }
                } catch (Exception e) {
                    finish(false);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                finish(false);
            }
        });
    }
}
