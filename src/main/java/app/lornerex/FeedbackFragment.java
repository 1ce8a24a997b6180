/*
 * Fragment that runs a customer-feedback form with a subject, content, a category spinner and up
 * to four attached images totalling at most 5 MB. A picker result passes through onActivityResult
 * and getSelectedPaths, which on Android 10 uses resolveFilePath to copy each item into the
 * external cache; the results fill imagePaths, totalFileSize and fileCount. The send button checks
 * those limits again and obtains storage permission. submitQuestion then posts a signed multipart
 * request with Ion, and showReply shows the answer in a FeedbackDialog. onCreateView binds views
 * by resource name and must run before onViewCreated and the click handlers, which need GAME_ID
 * and server_id arguments and a "Version" preference.
 */
package app.lornerex;

import android.Manifest;
import android.Manifest.permission;
import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.FileUtils;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;
import com.permissionx.guolindev.PermissionX;
import com.dordetor.softstarsdk.AnalyticsApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONObject;

public class FeedbackFragment extends Fragment implements FeedbackDialog.DialogCallback
{

    /**
     * Absolute paths of the chosen images. Null before any pick and after a successful send or a
     * clear, so readers such as onSendClick and submitQuestion check for null first.
     */
    public ArrayList<String> imagePaths;

    public ScrollView scrollView;
    public EditText titleInput,contentInput;
    public TextView  filenameView;
    /**
     * gameId and serverId come from the fragment arguments; appVersion is cut out of the "Version"
     * preference in onViewCreated. All three are sent as multipart parameters.
     */
    public String gameId, serverId , appVersion;
    public Button annexButton,clearButton,sendButton;
    public Spinner questionSpinner;
    /**
     * Index of the chosen category as a decimal string, written by the spinner listener and sent
     * as "Sort".
     */
    public String sortType;

    /**
     * Selects which of the two feedback URLs submitQuestion posts to.
     */
    public boolean useTestServer = AnalyticsApplication.isDebug();//是否使用測試機
    public FeedbackDialog dialog;

    /**
     * Sum of the selected files' lengths, recomputed on every pick. It stays above the limit after
     * an oversize pick, so onSendClick rejects it as well.
     */
    public Long totalFileSize = 0L;//檔案大小(bytes)<=5mb
    /**
     * Set by getSelectedPaths to the number of picked items; on Android 10 only items that could
     * be copied are counted.
     */
    public int fileCount;//檔案張數上限<=4

    /**
     * Checks run in order: total size, file count, then a non-empty subject. Only the last branch
     * can reach submitQuestion. Either limit failure discards the whole attachment selection, not
     * just the excess.
     */
    private void onSendClick(View view)
    {
        String title = titleInput.getText().toString();
        if(totalFileSize > 5 * 1024 * 1024){
            filenameView.setText(null);
            filenameView.setVisibility(View.GONE);
            if (imagePaths != null) {
                imagePaths.clear();
            }
            totalFileSize = 0L;
            fileCount = 0;
            Toast.makeText(getActivity(), "選取檔案已超過5MB" , Toast.LENGTH_LONG).show();
        } else if(fileCount > 4){
            filenameView.setText(null);
            filenameView.setVisibility(View.GONE);
            if (imagePaths != null) {
                imagePaths.clear();
            }
            totalFileSize = 0L;
            fileCount = 0;
            Toast.makeText(getActivity(), "選取檔案請勿超過4個" , Toast.LENGTH_LONG).show();
        }else if (!(title.matches(""))){//判斷主旨沒有文字
            // From Android 10 on, PermissionX asks for READ_EXTERNAL_STORAGE, showing its
            // explanation and settings dialogs when needed; submission happens only from the
            // result callback.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                //Q之後寫法
                PermissionX.init( this )
                        .permissions( Manifest.permission.READ_EXTERNAL_STORAGE )
                        .onExplainRequestReason((scope, deniedList, beforeRequest) -> {
                            scope.showRequestReasonDialog(deniedList, "您必須通過此權限,才能提交照片,並送出您的問題給客服人員。", "確定");
                        } )
                        .onForwardToSettings((scope, deniedList) -> {
                            scope.showForwardToSettingsDialog(deniedList, "您已拒絕過此權限申請,需要到手機設定中手動開啟權限。", "確定");
                        } )
                        .request((allGranted, grantedList, deniedList) -> {
                            onPermissionResult(allGranted,grantedList,deniedList);
                        } );
            } else
                if (android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {

                boolean permissionsGranted = true;

                if (ActivityCompat.checkSelfPermission(getContext(), permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                        ActivityCompat.checkSelfPermission(getContext(), permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    permissionsGranted = false;

                    ActivityCompat.requestPermissions(getActivity(),
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                    permission.READ_EXTERNAL_STORAGE},
                            1);
                }
                if (permissionsGranted) {
                    submitQuestion();
                } else {
                    ActivityCompat.requestPermissions(getActivity(),
                            new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE ,
                                    permission.READ_EXTERNAL_STORAGE },
                            1);

                }
            }else {

                if (ActivityCompat.checkSelfPermission(Objects.requireNonNull(getContext()),
                        permission.READ_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED)
                {

                    ActivityCompat.requestPermissions(Objects.requireNonNull(getActivity()),
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);

                    ActivityCompat.requestPermissions(getActivity(),
                            new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE ,
                                    permission.READ_EXTERNAL_STORAGE },
                            1);

                }
                else
                {

                    submitQuestion();

                }

            }


        }else{
            Toast.makeText(getActivity(), "主旨不得為空", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Called back by FeedbackDialog; it closes the dialog that showReply created most recently.
     */
    @Override
    public void dismissDialog()
    {
        dialog.dismiss();
    }

    //dialog內容更新
    private void showReply(Exception ex, String result)
    {
        try
        {
            JSONObject jsonObject = new JSONObject(result);
            String auth = jsonObject.getString("auth");
            //dialog部分
            dialog = new FeedbackDialog(getActivity() , "客服回報", jsonObject.getString("desc"));
            dialog.callback = this;
            titleInput.setText("");
            contentInput.setText("");
            filenameView.setText(null);
            filenameView.setVisibility(View.GONE);
            imagePaths = null;

            dialog.show();
        } catch (Exception e)
        {
            dialog = new FeedbackDialog(getActivity() , "客服回報", "問題送出失敗，請確認您的網路狀態再重新嘗試");
            dialog.callback = this;
            dialog.show();
        }
    }

    /**
     * Puts the form back to its initial state: first category, empty fields, hidden file list,
     * scrolled to the top, counters at zero and imagePaths back to null.
     */
    private void onClearClick(View view)
    {
        questionSpinner.setSelection(0);
        titleInput.setText(null);
        contentInput.setText(null);
        filenameView.setText(null);
        filenameView.setVisibility(View.GONE);
        scrollView.fullScroll(ScrollView.FOCUS_UP);
        totalFileSize = 0L;
        fileCount = 0;

        if( imagePaths != null)
        {
            imagePaths.clear();
            imagePaths = null;
        }

    }

    //檔案選取
    private void openImagePicker(View view)
    {
        Intent intent = new Intent();
        intent.setType("image/*");

        // On JELLY_BEAN_MR2 and later the flag goes under EXTRA_ALLOW_MULTIPLE; older versions
        // receive it under the ACTION_GET_CONTENT string as the key.
        intent.putExtra(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2?Intent.EXTRA_ALLOW_MULTIPLE:Intent.ACTION_GET_CONTENT, true);

        intent.setAction(Intent.ACTION_PICK);
        startActivityForResult(Intent.createChooser(intent, "請選擇[相簿]裡的圖片上傳"), 1);

    }

    //APPLY PERMISSION
    private void onPermissionResult(boolean allGranted,List grantedList,List deniedList) {
        if (allGranted) {
            submitQuestion();
        }
    }

    /**
     * Returns "" for null or empty input and leaves an already-uppercase first letter alone, for
     * example "samsung" gives "Samsung".
     */
    public final String capitalize(String s)
    {

        if (s == null || s.length() == 0)
        {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first))
        {
            return s;
        } else
        {
            return Character.toUpperCase(first) + s.substring(1);
        }

    }

    /**
     * A single pick arrives only as getData, so it is wrapped into ClipData and both branches
     * iterate the same way. With no data at all the list is empty and fileCount is left unchanged.
     */
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public final List<String> getSelectedPaths(Intent data)
    {
        if (data.getClipData() == null && data.getData() != null) {
            data.setClipData(ClipData.newRawUri(null, data.getData())); // 單選只有 data Uri
        }

        // Exactly Android 10 copies each item through resolveFilePath; other versions read the
        // MediaStore DATA column of each Uri.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {

            ArrayList<String> pickerPath = new ArrayList<>();

            if (data.getClipData() != null)
            {

                ClipData mClipData = data.getClipData();

                ArrayList<Uri> mArrayUri = new ArrayList<>();

                for (int i = 0; i < mClipData.getItemCount(); i++) {

                    ClipData.Item item = mClipData.getItemAt(i);

                    Uri uri = item.getUri();

                    String path = resolveFilePath(getContext(), uri);
                    // Items that could not be copied are dropped, so the returned list and
                    // fileCount can be smaller than the selection.
                    if (path == null) {
                        continue;
                    }
                    mArrayUri.add(Uri.parse(path));

                    pickerPath.add(path);
                }


                //檔案張數
                fileCount = mArrayUri.size();
            }

            return pickerPath;
        }else
        {
            String[] filePathColumn = { MediaStore.Images.Media.DATA };

            ArrayList<String> pickerPath = new ArrayList<>();

            if (data.getClipData() != null)
            {

                ClipData mClipdata = data.getClipData();

                ArrayList<Uri> mUri = new ArrayList<>();

                for (int i = 0; i < mClipdata.getItemCount(); i++)
                {

                    ClipData.Item item = mClipdata.getItemAt(i);

                    Uri uri = item.getUri();

                    mUri.add(uri);

                    // Expects a cursor with at least one row for every Uri; the DATA value is
                    // taken as the file path.
                    Cursor cursor = getActivity().getContentResolver().query(uri, filePathColumn, null, null, null);

                    cursor.moveToFirst();

                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);

                    pickerPath.add(cursor.getString(columnIndex));

                    cursor.close();

                }

                //檔案張數
                fileCount = mUri.size();
            }

            return pickerPath;
        }

    }

    //資料回傳
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {

        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode ) {
                case 1:
                    imagePaths = new ArrayList<>();
                    for (String getPath : getSelectedPaths(data))
                    {
                        // For example, picking six images makes the size 6 on the very first
                        // iteration, so the loop breaks with imagePaths empty and fileCount at 6.
                        // onSendClick then rejects that count.
                        if (!(getSelectedPaths(data).size() > 4))
                        {//限制4個圖片
                            this.imagePaths.add(getPath);
                        }else{

                            fileCount = getSelectedPaths(data).size();

                            filenameView.setText(null);
                            filenameView.setVisibility(View.GONE);
                            Toast.makeText(getActivity(), "選取檔案請勿超過4個" , Toast.LENGTH_LONG).show();
                            break;
                        }
                    }

                    // Sizes are summed again because a new pick replaces, rather than extends, the
                    // earlier selection.
                    totalFileSize = 0L;//取得檔案大小重新讀取

                    for(int index = 0; index < this.imagePaths.size(); index++)
                    {
                        long fileSizeInBytes = new File(getFileList(this.imagePaths).get(index)).length();

                        totalFileSize += fileSizeInBytes;

                        // For example, two 3 MB files give 6291456 bytes after the second one,
                        // which is above 5242880. The list is emptied while totalFileSize keeps
                        // the larger value.
                        if(totalFileSize > 5 * 1024 * 1024){
                            this.imagePaths = new ArrayList<>();
                            filenameView.setText(null);
                            filenameView.setVisibility(View.GONE);
                            Toast.makeText(getActivity(), "選取檔案已超過5MB" , Toast.LENGTH_LONG).show();
                            break;
                        }

                    }

                    // One file shows its name after the last "/"; several files show one name per
                    // line, each followed by a newline. An empty list leaves filenameView as the
                    // earlier steps set it.
                    String filename = "";
                    for (int s = 0; s < imagePaths.size(); s++) {
                        if(this.imagePaths.size() == 1){
                            //單選取檔名
                            filename = imagePaths.get(s).substring(imagePaths.get(s).lastIndexOf("/")+1);
                        }else{
                            //多選取檔名
                            filename += imagePaths.get(s).substring(imagePaths.get(s).lastIndexOf("/")+1)+"\n";
                        }

                    }
                    if(!filename.equals(""))
                    {
                        filenameView.setVisibility(View.VISIBLE);
                        filenameView.setText(filename);
                    }

                    break;
                default:
                    break;
            }
        }

    }

    /**
     * File Uris are used as they are. Content Uris are copied into the external cache under the
     * display name prefixed by Math.round(1000*(r+1)), a number from 1000 to 2000, which makes
     * name collisions between repeated picks less likely. Other schemes, an empty cursor or a
     * failed copy give null. FileUtils.copy needs Android 10, hence the annotation.
     */
    @RequiresApi(api = Build.VERSION_CODES.Q)
    public static String resolveFilePath(Context ctx, Uri uri) {
        File outputFile = null;

        if (uri.getScheme().equals(ContentResolver.SCHEME_FILE)) {
            outputFile = new File(uri.getPath());
        } else if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
            ContentResolver contentResolver = ctx.getContentResolver();
            Cursor returnCursor = contentResolver.query(uri, null, null, null, null);

            if (returnCursor.moveToFirst()) {
                String name = returnCursor.getString(returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                File copyFile = new File(ctx.getExternalCacheDir().getAbsolutePath(),
                        Math.round(1000*(Math.random()+1)) + new File(name).getName());
                try (InputStream inputStream = contentResolver.openInputStream(uri);
                     FileOutputStream outputStream = new FileOutputStream(copyFile)) {
                    FileUtils.copy(inputStream, outputStream);
                    outputFile = copyFile;
                }catch (IOException e){
                    e.printStackTrace();
                }

            }
            returnCursor.close();
        }

        if (outputFile == null) {
            return null; // 無法複製的檔案不列入
        }
        return outputFile.getAbsolutePath();
    }

    /**
     * Returns a new list holding the same path strings, so indexing it matches imagePaths.
     */
    public final List<String> getFileList(ArrayList<String> value)
    {
        List<String> sf = new ArrayList<String>(value);

        return sf;
    }

    /**
     * Credentials come from the "Preference" file, keyed by LoginType: 4 reads the unsuffixed
     * keys, 7 reads the "_7" keys, and any other value reads the "_0" keys. Missing entries become
     * "".
     */
    public final void submitQuestion()
    {
        SharedPreferences prefSettings = getActivity().getSharedPreferences("Preference", Context.MODE_PRIVATE);

        int LoginType = prefSettings.getInt( "LoginType", 0 );

        String uid;
        if( LoginType == 4 )
            uid = prefSettings.getString( "Uid" , "" );
        else
            uid = LoginType == 7 ? prefSettings.getString( "Uid_7" , "" ) : prefSettings.getString( "Uid_0" , "" );

        SharedPreferences prefSet = getActivity().getSharedPreferences("Preference", Context.MODE_PRIVATE);

        int LoginType1 = prefSet.getInt( "LoginType", 0 );

        String account_id ;
        if( LoginType1 == 4 )
            account_id = prefSet.getString( "AccID", "" );
        else
            account_id = LoginType1 == 7 ? prefSet.getString( "AccID_7" , "" ) : prefSet.getString( "AccID_0", "" );

        SharedPreferences preferences = getActivity().getSharedPreferences("Preference", Context.MODE_PRIVATE);
        int loginType = preferences.getInt( "LoginType", 0 );
        String token ;
        if( loginType == 4 )
            token = preferences.getString( "Token", "" );
        else
            token = loginType == 7 ? preferences.getString( "Token_7", "" ) : preferences.getString( "Token_0", "" );
        long timecall = System.currentTimeMillis() / 1000;
        String os = Build.MANUFACTURER;
        String model = Build.MODEL;
        // For example, manufacturer "samsung" and model "SM-G991B" give "Samsung SM-G991B", while
        // a model that already starts with the manufacturer is only capitalized. URL encoding then
        // turns the space into "+".
        String phoneModel = URLEncoder.encode( (model.startsWith(os) ? capitalize( model ) : capitalize( os ) + " " + model) );

        // Encoding happens before the signature string is built, so the encoded account id is both
        // hashed and sent.
        account_id = URLEncoder.encode(account_id);

        // The signature input is account id, uid, a fixed key string, the time in seconds and the
        // token, joined in exactly this order with no separators.
        String s = account_id + uid + "YOUR_SIGN_KEY" + timecall + token;
        String sign = "";

        try
        {
            MessageDigest md = MessageDigest.getInstance( "md5" );
            md.update( s.getBytes() );
            byte[] digests = md.digest();
            StringBuilder hex = new StringBuilder();
            for( int c = 0; c < digests.length; ++c )
                hex.append( String.format( "%02X", digests[c] ) );
            sign = hex.toString();
            sign = sign.toLowerCase();
        } catch( Exception e ) {
        }

        //send question
        String url = (useTestServer) ?
                "https://test.feedback.example/auth_sdk/service_new/-1/" :
                "https://feedback.example/auth_sdk/service_new/-1/";

        Builders.Any.B ion = Ion.with( Objects.requireNonNull(getActivity())).load("POST", url);

        String fileMime = "";

        // Each image is sent as a "UploadImg[]" part. Its MIME type comes from a ".png" or ".jpg"
        // ending; anything else, ".jpeg" included, is sent with an empty type.
        if( imagePaths != null ) {
            for (int c = 0; c < imagePaths.size(); c++) {

                if (this.imagePaths.get(c).endsWith(".png")) {
                    fileMime = "image/png";
                } else if (this.imagePaths.get(c).endsWith(".jpg")) {
                    fileMime = "image/jpeg";
                } else {
                    fileMime = "";
                }

                ion.setMultipartFile("UploadImg[]", fileMime, new File(getFileList(this.imagePaths).get(c)));

            }
        }

        // The response arrives asynchronously as a string and goes to showReply.
        ion.setLogging("sendPostData" ,
                        Log.ERROR)
                        .setMultipartParameter( "AccID", account_id )
                        .setMultipartParameter( "Uid", uid )
                        .setMultipartParameter( "Token", token)
                        .setMultipartParameter( "timecall", String.valueOf(timecall) )
                        .setMultipartParameter( "GameID", gameId )
                        .setMultipartParameter( "ServerID", serverId )
                        .setMultipartParameter( "PhoneModel", phoneModel )
                        .setMultipartParameter( "SdkNo", appVersion )
                        .setMultipartParameter( "Subject", titleInput.getText().toString() )
                        .setMultipartParameter( "Content", contentInput.getText().toString() )
                        .setMultipartParameter( "sign", sign )
                        .setMultipartParameter( "Sort", sortType )
                        .asString().setCallback((ex, result) -> showReply(ex, result));
    }

    /**
     * The layout and view ids are looked up by name with getIdentifier in the host package. Each
     * name must exist there, or inflation fails or the fields end up null.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate( getResources().getIdentifier("questionlayout", "layout", Objects.requireNonNull(getActivity()).getPackageName()), container, false );

        int spinnerId = getResources().getIdentifier("questionspinner" ,"id", getActivity().getPackageName());
        int titleId = getResources().getIdentifier("edTitle" ,"id" ,getActivity().getPackageName());
        int contentId = getResources().getIdentifier("edContent" ,"id" , getActivity().getPackageName());
        int annexId = getResources().getIdentifier("annex", "id", getActivity().getPackageName());
        int clearId = getResources().getIdentifier("clearContent" ,"id" ,getActivity().getPackageName());
        int sendId = getResources().getIdentifier("sendQuestion" ,"id" ,getActivity().getPackageName());
        int filenameId = getResources().getIdentifier("showFilename" ,"id" ,getActivity().getPackageName());
        int scrollId = getResources().getIdentifier("scroll" ,"id" ,getActivity().getPackageName());

        questionSpinner = view.findViewById(spinnerId);

        titleInput = view.findViewById(titleId);

        contentInput = view.findViewById(contentId);

        annexButton = view.findViewById(annexId);

        clearButton = view.findViewById(clearId);

        sendButton = view.findViewById(sendId);

        filenameView = view.findViewById(filenameId);

        scrollView = view.findViewById(scrollId );

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Forces the hosting window into fullscreen while the form is shown.
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN , WindowManager.LayoutParams.FLAG_FULLSCREEN );

        String[] item = new String[] {"其他", "儲值", "活動獎勵" ,"帳號相關" ,"遊戲問題", "BUG" ,"檢舉"};

        Bundle bundle = getArguments();
        // Arguments must be present; a missing bundle fails here.
        gameId = bundle.getString( "GAME_ID" );
        serverId = bundle.getString( "server_id" );

        SharedPreferences prefSettings = getActivity().getSharedPreferences("Preference", Context.MODE_PRIVATE);
        appVersion = prefSettings.getString("Version" , "" );
        // Keeps the text between the first ":" and the first "_", for example "sdk:1.2_x" gives
        // "1.2". A value without ":" before any "_" throws here.
        appVersion = appVersion.split("_")[0].split(":")[1];

        // A layout named "questionspinner" serves both as the item view and as the drop-down view.
        int questionspinner = getResources().getIdentifier( "questionspinner", "layout", getActivity().getPackageName());
        ArrayAdapter<String> typeLists = new ArrayAdapter<>(getActivity(), questionspinner, item );

        typeLists.setDropDownViewResource(questionspinner);

        questionSpinner.setAdapter( typeLists );
        //設定預設選單項目
        questionSpinner.setSelection(0);

        AdapterView.OnItemSelectedListener sortListener = new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
            {
                questionSpinner.setSelection(i);
                // The index follows the order of item, so "帳號相關" is sent as "3".
                sortType = String.valueOf(i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView)
            {
            }
        };

        questionSpinner.setOnItemSelectedListener(sortListener);

        clearButton.setOnClickListener(view1 -> onClearClick( view1 ) );

        sendButton.setOnClickListener(view1 -> onSendClick( view1 ));

        annexButton.setOnClickListener(view1 -> openImagePicker( view1 ) );

    }

}
