/*
 * Collects launch options for the help viewer through the nested Builder and copies them into a
 * launcher instance. The launcher turns them into an explicit Intent for DTalkerHelp_MainActivity,
 * with one string-keyed extra per option. Builder.activity must be called before build whenever
 * either start method is used, because both depend on the context and activity it stores.
 * startHelp_Activity launches from the stored application context without a result.
 * startHelp_ActivityForResult launches from the stored activity, so the result comes back under
 * the request code.
 */
package jp.co.dorvavio.dtalkerhelp_lib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * DTalkerHelp_Libクラス
 * ヘルプ閲覧アクティビティ起動クラス
 */
public class DTalkerHelp_Lib {
    /**
     * These defaults match the Builder's own defaults, and the constructor overwrites every one of
     * them, so they only matter while an instance is being built.
     */
    private String mEngine = "";
    private String mTitle = "";
    private String mContent = "";
    private String mEnc = "Auto";
    private Boolean mIsFile = false;
    private Boolean mIsWeb = false;
    private Boolean mIsClip = false;
    private Boolean mIsVertical = false;
    /**
     * Request code handed to startActivityForResult, 999 unless Builder.req was called.
     */
    private int mReq = 999;
    private Boolean mIsFileSave = false;
    private boolean mIsDefTtsAvail = true;
    private int mStartOf = 0; // 開始位置

    /**
     * Both stay null unless Builder.activity was called, in which case either start method throws
     * NullPointerException.
     */
    private Context mContext;
    private Activity mActivity;
    private static final String TAG = "DTHelpLib";
    private static final boolean DBG = false; //!< デバグ出力

    /** 起動パラメータのビルダー
     */
    public static class Builder {
        private Context context;
        private Activity activity;
        private String engine = "";
        private String title = "";
        private String content = "";
        private String enc = "Auto";
        private boolean isFile = false;
        private boolean isWeb = false;
        private boolean isClip = false;
        private boolean isVertical = false;
        private int req = 999;
        private boolean isFileSave = false;
        private boolean isDefTtsAvail = true;
        private int startOf = 0; // 開始位置

        /** アクティビティ
         * @param activity アクティビティ
         */
        public Builder activity(Activity activity) {
            this.activity = activity;
            // Stores the application context rather than the activity itself, which is why
            // startHelp_Activity must add FLAG_ACTIVITY_NEW_TASK; a null activity throws here.
            this.context = activity.getApplicationContext();
            return this;
        }

        /** TTSエンジン
         *
         * @param engine String
         */
        public Builder engine(String engine) {
            this.engine = engine;
            return this;
        }

        /** タイトル
         *
         * @param title String
         */
        public Builder title(String title) {
            this.title = title;
            return this;
        }

        /** 内容
         *
         * @param content String
         */
        public Builder content(String content) {
            this.content = content;
            return this;
        }

        /** 文字コード
         *
         * @param enc String
         */
        public Builder enc(String enc) {
            this.enc = enc;
            return this;
        }

        /** ファイル指定
         *
         * @param isFile boolean
         */
        public Builder isFile(boolean isFile) {
            this.isFile = isFile;
            return this;
        }

        /** Web指定
         *
         * @param isWeb boolean
         */
        public Builder isWeb(boolean isWeb) {
            this.isWeb = isWeb;
            return this;
        }

        /** クリップボード
         *
         * @param isClip boolean
         */
        public Builder isClip(boolean isClip) {
            this.isClip = isClip;
            return this;
        }

        /** 縦画面
         *
         * @param isVertical boolean
         */
        public Builder isVertical(boolean isVertical) {
            this.isVertical = isVertical;
            return this;
        }

        /** リクエストコード
         *
         * @param req int
         */
        public Builder req(int req) {
            this.req = req;
            return this;
        }

        /** ファイル保存指定
         *
         * @param isFileSave boolean
         */
        public Builder isFileSave(boolean isFileSave) {
            this.isFileSave = isFileSave;
            return this;
        }

        /** TTS使用可否
         *
         * @param isDefTtsAvail boolean
         */
        public Builder isDefTtsAvail(boolean isDefTtsAvail) {
            this.isDefTtsAvail = isDefTtsAvail;
            return this;
        }

        /** 開始位置
         *
         * @param startOf int
         */
        public Builder startOf(int startOf) {
            this.startOf = startOf;
            return this;
        }

        /**
         *
         * @return DTalkerHelp_Lib
         */
        public DTalkerHelp_Lib build() {
            // Values are copied into the new instance, so changing the builder after build does
            // not affect launchers already built.
            return new DTalkerHelp_Lib(this);
        }
    }

    /** コンストラクタ Builderパターン
     *
     * @param builder Builder
     */
    public DTalkerHelp_Lib(Builder builder) {

        this.mContext = builder.context;

        this.mActivity = builder.activity;

        this.mEngine = builder.engine;

        this.mTitle = builder.title;

        this.mContent = builder.content;

        this.mEnc = builder.enc;

        this.mIsFile = builder.isFile;

        this.mIsWeb = builder.isWeb;

        this.mIsClip = builder.isClip;

        this.mIsVertical = builder.isVertical;

        this.mReq = builder.req;

        this.mIsFileSave = builder.isFileSave;

        this.mIsDefTtsAvail = builder.isDefTtsAvail;

        this.mStartOf = builder.startOf;
    }

    /** インテント取得
     *
     * @param   context     コンテキスト
     * @return  インテント
     */
    public Intent getIntent(Context context) {
        // The key strings are the names under which the receiving activity finds each option; the
        // Boolean fields are unboxed and stored as boolean extras.
        Intent intent = new Intent(context,
                DTalkerHelp_MainActivity.class);
        intent.putExtra("_dtalker_help_engine_name_", mEngine);
        intent.putExtra("_dtalker_help_title_", mTitle);
        intent.putExtra("_dtalker_help_content_", mContent);
        intent.putExtra("_dtalker_help_url_content_enc_", mEnc);
        intent.putExtra("_dtalker_help_url_is_file_", mIsFile);
        intent.putExtra("_dtalker_help_is_web_", mIsWeb);
        intent.putExtra("_dtalker_help_is_clipboard_", mIsClip);
        intent.putExtra("_dtalker_help_rotation_", mIsVertical);
        intent.putExtra("_dtalker_help_isfilesave_", mIsFileSave);
        intent.putExtra("_dtalker_help_defttsavailable_", mIsDefTtsAvail);
        intent.putExtra("_dtalker_help_start_of_", mStartOf);

        // With CLEAR_TOP, an existing help activity in the task is brought forward and the
        // activities above it are finished, rather than a second copy being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    /** Activityでヘルプ画面表示する
     *
     */
    public void startHelp_Activity() {
        Context context = mContext;
        Intent intent = getIntent(context);

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a non-Activity
        // context such as the application context stored by Builder.activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        mContext.startActivity(intent);
    }

    /** ForResultでヘルプ画面表示する
     *
     */
    public void startHelp_ActivityForResult() {
        Context context = mContext;
        Intent intent = getIntent(context);

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Starting from the stored activity delivers the help screen's result to that activity's
        // onActivityResult, tagged with mReq.
        mActivity.startActivityForResult(intent, mReq);
    }

}
