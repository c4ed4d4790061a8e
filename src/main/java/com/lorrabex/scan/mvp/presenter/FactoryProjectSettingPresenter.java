/*
 * Backs a project settings screen: each setter sends one attribute of the working FactoryProject
 * to the server through AlpcerApi, and only when the reply code is 0 copies the value into the
 * entity and saves it through FactoryProjectDb. A background-music picker shares mBgmList with the
 * adapter, fills it page by page from getBgms, and plays or selects rows on click through the
 * AudioPlayer singleton. setWorkingProject must run before any network method, and getAdapter
 * before the music-list methods, because both fields are used without null checks. Requests run on
 * the io scheduler and their results are handled on the main thread.
 */
package com.lorrabex.scan.mvp.presenter;

import android.app.Activity;
import android.app.Application;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.lorrabex.scan.R;
import com.lorrabex.scan.greendao.FactoryProjectDb;
import com.lorrabex.scan.greendao.entity.FactoryProject;
import com.lorrabex.scan.mvp.contract.FactoryProjectSettingContract;
import com.lorrabex.scan.mvp.model.entity.BackgroundMusicEntity;
import com.lorrabex.scan.mvp.model.entity.Pagelist;
import com.lorrabex.scan.mvp.ui.adapter.BackgroundMusicListAdapter;
import com.lorrabex.scan.retrofit.AlpcerApi;
import com.lorrabex.scan.utils.MediaPlayUtils.AudioPlayer;
import com.lorrabex.scan.utils.MediaPlayUtils.ManagedMediaPlayer;
import com.jess.arms.di.scope.ActivityScope;
import com.jess.arms.integration.AppManager;
import com.jess.arms.mvp.BasePresenter;
import com.jess.arms.widget.imageloader.ImageLoader;
import com.socks.library.KLog;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;

import me.jessyan.rxerrorhandler.core.RxErrorHandler;

/**
 * Serves as the adapter's load-more and item-click listener, so list paging and row clicks both
 * land back in this presenter.
 */
@ActivityScope
public class FactoryProjectSettingPresenter extends BasePresenter<FactoryProjectSettingContract.Model, FactoryProjectSettingContract.View> implements BackgroundMusicListAdapter.OnLoadMoreListener, BackgroundMusicListAdapter.OnItemClickListener {

  private RxErrorHandler mErrorHandler;
  private Application mApplication;
  private ImageLoader mImageLoader;
  private AppManager mAppManager;

  private AlpcerApi mAlpcerApi;
  private FactoryProjectDb mFactoryProjectDb;
  /**
   * Working project set by the view; every request reads its uid, and successful replies write
   * into it before it is saved locally.
   */
  private FactoryProject factoryProject;
  /**
   * Holds only the most recently started tracked request, so terminateRunningTask can cancel that
   * one; page loads and the music-select request are not stored here.
   */
  private Disposable mDisposable;

  private static final int BGM_PAGE_SIZE = 20;
  private BackgroundMusicListAdapter mAdapter;
  /**
   * Same list instance the adapter was built with, so it is cleared and appended in place and
   * never replaced, keeping adapter and presenter in sync.
   */
  private List<BackgroundMusicEntity> mBgmList = new ArrayList<>();
  private int mTotalPages = 0; // 背景音乐分页总页数
  private int mCurrentPage = 0; // 背景音乐分页当前页数
  private String mSearchSongName;

  //屏蔽特殊字符
  private InputFilter mTextFilter = new InputFilter() {
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
      // If any character of the typed or pasted chunk is in this set, the whole chunk is rejected
      // by returning an empty string; returning null keeps the input as typed. For example,
      // pasting "ab#c" inserts nothing, while "abc" is accepted.
      String PATTERN = "[`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]";
      Pattern pattern = Pattern.compile(PATTERN);
      Matcher matcher = pattern.matcher(source.toString());
      if (matcher.find()) {
        return "";
      } else {
        return null;
      }
    }
  };
  /**
   * -1 means no row is playing; it is reset whenever the list is cleared or reloaded, so an old
   * index never points into a new list.
   */
  private int mNowPlayingPos = -1; // 当前正在播放的歌曲位置

  @Inject
  public FactoryProjectSettingPresenter(FactoryProjectSettingContract.Model model, FactoryProjectSettingContract.View rootView
      , RxErrorHandler handler, Application application, ImageLoader imageLoader, AppManager appManager, AlpcerApi alpcerApi) {
    super(model, rootView);
    this.mErrorHandler = handler;
    this.mApplication = application;
    this.mImageLoader = imageLoader;
    this.mAppManager = appManager;
    this.mAlpcerApi = alpcerApi;
    mFactoryProjectDb = new FactoryProjectDb();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    this.mErrorHandler = null;
    this.mAppManager = null;
    this.mImageLoader = null;
    this.mApplication = null;
    // The player is a process-wide singleton, so it is released here to stop playback when the
    // screen goes away.
    AudioPlayer.getInstance().release();
  }

  /**
   *  终止运行中的任务
   */
  public void terminateRunningTask() {
    // Disposing also ends the loading state's request without running its callbacks, and clearing
    // the field keeps a second call from disposing it again.
    if (mDisposable != null) {
      KLog.e("running task is terminated!");
      mDisposable.dispose();
      mDisposable = null;
    }
  }

  public void setWorkingProject(FactoryProject project) {
    this.factoryProject = project;
  }

  public FactoryProject getWorkingProject() {
    return this.factoryProject;
  }

  public BackgroundMusicListAdapter getAdapter() {
    if (mAdapter == null) {
      // Created lazily and only once, so repeated calls return the same adapter bound to mBgmList.
      mAdapter = new BackgroundMusicListAdapter(mBgmList, this);
      mAdapter.setOnItemClickListener(this);
    }
    return mAdapter;
  }

  /**
   *  修改联系电话
   * @param phoneNum 联系电话
   */
  public void setPhoneNum(String phoneNum) {
    if (TextUtils.isEmpty(phoneNum)) {
      // An empty field is sent and stored as null, so clearing the phone number and never having
      // one are treated alike.
      phoneNum = null;
    }
    if (phoneNum == null && factoryProject.getPhoneNum() == null) return; //数据完全没改变，无需继续进行
    mRootView.showLoading();
    // A copy that is effectively final, so the lambda can store the value that was sent.
    String phoneNumToSave = phoneNum;
    addDispose(mDisposable = mAlpcerApi.modifyProjectOssAttr(factoryProject.getUid(), phoneNum).subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(alpcerRet -> {
          mRootView.hideLoading();
          if (alpcerRet.code == 0) {
            factoryProject.setPhoneNum(phoneNumToSave);
            //修改数据库数据
            mFactoryProjectDb.saveProject(factoryProject);
            // The entity is updated first, so the view can read the new number from the project
            // when it refreshes.
            mRootView.setProjectPhoneNum();
          } else {
            mRootView.showMessage(alpcerRet.getMsg());
          }
        }, throwable -> {
          mRootView.hideLoading();
          KLog.e(throwable);
          throwableStr((Activity) mRootView, throwable);
        }));
  }

  /**
   *  修改模型描述
   * @param projectDescription 模型描述
   */
  public void setProjectDescription(final String projectDescription) {
    mRootView.showLoading();
    // Only the description argument is non-null, so only that attribute is sent as changed; the
    // view is updated only after the server accepts it.
    addDispose(mDisposable = mAlpcerApi.modifyProjectAttr(String.valueOf(factoryProject.getUid()),
        null, projectDescription, null, null)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(alpcerRet -> {
          mRootView.hideLoading();
          if (alpcerRet.code == 0) {
            mRootView.setProjectDescription(projectDescription);
            factoryProject.setProjectDescription(projectDescription);
            //修改数据库数据
            mFactoryProjectDb.saveProject(factoryProject);
          } else {
            mRootView.showMessage(alpcerRet.getMsg());
          }
        }, throwable -> {
          mRootView.hideLoading();
          KLog.e(throwable);
          throwableStr((Activity) mRootView, throwable);
        }));
  }

  /**
   *  搜索背景音乐列表(第一页)
   * @param songName 背景音乐歌名
   */
  public void getBgmListFirstPage(String songName) {
    KLog.e("robin test getBgmListFirstPage");
    mRootView.showLoading();
    // The old results are cleared before the request, so a failed first-page search leaves the
    // list empty. No row of the new list is the one playing.
    mBgmList.clear();
    mNowPlayingPos = -1;
    // Marks the project's current music in the new list, so the selected row stays checked across
    // searches.
    mAdapter.setSelectedSongUid(factoryProject.getBgmUid()); // 设置已选
    mSearchSongName = songName;
    addDispose(mDisposable =
        mAlpcerApi.getBgms(songName, 1, BGM_PAGE_SIZE)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(alpcerRet -> {
              mRootView.hideLoading();
              if (alpcerRet.code == 0) {
                // pages and pageNum come from the server; mCurrentPage is the last page actually
                // loaded and drives onLoadMore.
                mTotalPages = alpcerRet.data.pages;
                mCurrentPage = alpcerRet.data.pageNum;
                // For example, pages 3 and pageNum 1 leave the footer ready to load more, while
                // pages 1 and pageNum 1 show that there is no more.
                mAdapter.updateLoadMoreState(mTotalPages > mCurrentPage ? BackgroundMusicListAdapter.LoadingState.LOADING_STATE_NORMAL : BackgroundMusicListAdapter.LoadingState.LOADING_STATE_NO_MORE);
                mBgmList.addAll(alpcerRet.data.list);
                mAdapter.notifyDataSetChanged();
              } else {
                mRootView.showMessage(alpcerRet.getMsg());
              }
            }, throwable -> {
              mRootView.hideLoading();
              KLog.e(throwable);
              throwableStr((Activity) mRootView, throwable);
            }));
  }

  /**
   *  搜索背景音乐列表
   * @param pageNumber 背景音乐分页页数
   */
  public void getBgmListByPageNum(int pageNumber) {
    // Reuses the song name of the last first-page search, so every page belongs to the same query.
    addDispose(mAlpcerApi.getBgms(mSearchSongName, pageNumber, BGM_PAGE_SIZE)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(alpcerRet -> {
          if (alpcerRet.code == 0) {
            // An empty or missing page is ignored: the list, page counters and footer state are
            // left unchanged.
            if(alpcerRet.data == null || alpcerRet.data.list == null || alpcerRet.data.list.size() <= 0) return;
            mTotalPages = alpcerRet.data.pages;
            mCurrentPage = alpcerRet.data.pageNum;
            mAdapter.updateLoadMoreState(mTotalPages > mCurrentPage ? BackgroundMusicListAdapter.LoadingState.LOADING_STATE_NORMAL : BackgroundMusicListAdapter.LoadingState.LOADING_STATE_NO_MORE);
            mBgmList.addAll(alpcerRet.data.list);
            mAdapter.notifyDataSetChanged();
          } else {
            mRootView.showMessage(alpcerRet.getMsg());
            // A failed page sets the footer to the error state, and the counters are not advanced,
            // so the next load-more asks for the same page again.
            mAdapter.updateLoadMoreState(BackgroundMusicListAdapter.LoadingState.LOADING_STATE_ERROR);
            mAdapter.notifyDataSetChanged();
          }
        }, throwable -> {
          mRootView.hideLoading();
          KLog.e(throwable);
          throwableStr((Activity) mRootView, throwable);
          mAdapter.updateLoadMoreState(BackgroundMusicListAdapter.LoadingState.LOADING_STATE_ERROR);
          mAdapter.notifyDataSetChanged();
        }));
  }

  /**
   *  清空音乐列表
   */
  public void clearBgmList() {
    // Playback is stopped before the rows go away, because mNowPlayingPos would otherwise refer to
    // a row that no longer exists.
    AudioPlayer.getInstance().release();
    mSearchSongName = null;
    mNowPlayingPos = -1;
    mBgmList.clear();
    mAdapter.notifyDataSetChanged();
  }

  /**
   *  事件：加载更多背景音乐
   */
  @Override
  public void onLoadMore() {
    // With 3 pages and page 1 loaded, this requests page 2; once the last page is loaded, further
    // scroll events send nothing.
    if (mTotalPages > mCurrentPage) {
      // 当前页数在请求成功后才更新
      getBgmListByPageNum(mCurrentPage + 1);
    }
  }

  /**
   *  事件：点击背景音乐列表
   */
  @Override
  public void onItemClick(View view, int position) {
    switch (view.getId()) {
      case R.id.iv_check: // 执行选择
        // Redraws the tapped row before the confirm dialog opens; the selected uid changes only
        // after the server accepts the choice.
        mAdapter.notifyItemChanged(position);
        MaterialDialog dialog = new MaterialDialog.Builder((Activity) mRootView)
            .customView(R.layout.dialog_bgm_select, false)
            .build();
        View customView = dialog.getCustomView();
        if (customView != null) {
          ((TextView)customView.findViewById(R.id.name)).setText(mBgmList.get(position).bgmSongName);
          customView.findViewById(R.id.btn_cancel).setOnClickListener(v -> dialog.dismiss());
          customView.findViewById(R.id.btn_comfirm).setOnClickListener(v -> {
            mRootView.showLoading();
            // The list is read again inside the callbacks with the captured position, so the row
            // saved is whatever sits at that index when the reply arrives.
            Disposable disposable = mAlpcerApi.correlateModelBgm(factoryProject.getUid(), mBgmList.get(position).uid)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(alpcerRet -> {
                  mRootView.hideLoading();
                  if (alpcerRet.code == 0) {
                    // These five fields are copied together so the saved project describes one
                    // music entry consistently.
                    factoryProject.setBgmUid(mBgmList.get(position).uid); //设置选中音乐uid
                    factoryProject.setBgmSongName(mBgmList.get(position).bgmSongName);//设置选中音乐名
                    factoryProject.setBgmFileName(mBgmList.get(position).bgmFileName);//设置选中音乐文件名
                    factoryProject.setBgmResourceUrl(mBgmList.get(position).bgmResourceUrl);//设置选中音乐资源路径
                    factoryProject.setBgmMd5(mBgmList.get(position).bgmMd5); //设置选中音乐资源MD5
                    //修改数据库数据
                    mFactoryProjectDb.saveProject(factoryProject); //执行修改数据库
                    mAdapter.setSelectedSongUid(factoryProject.getBgmUid()); //更新展示已选
                    dialog.dismiss();
                    ((Activity) mRootView).onBackPressed();
                  } else {
                    mRootView.showMessage(alpcerRet.getMsg());
                  }
                }, throwable -> {
                  mRootView.hideLoading();
                  KLog.e(throwable);
                  throwableStr((Activity) mRootView, throwable);
                });
            // Registered only after confirm, so closing the dialog, either by the success path or
            // by the user, cancels the request if it is still running.
            dialog.setOnDismissListener(dialog1 -> {//对话框关闭时结束网络请求
              disposable.dispose();
            });
            addDispose(disposable);
          });
        }
        dialog.show();
        break;
      case R.id.rl_body:

        // Tapping the row that is already playing toggles between pause and resume; a tap during
        // preparation only shows a wait message.
        if (position == mNowPlayingPos) {
          ManagedMediaPlayer.Status status = AudioPlayer.getInstance().getStatus();
          if (status == ManagedMediaPlayer.Status.STARTED) {
            AudioPlayer.getInstance().pause();
            mAdapter.notifyItemChanged(mNowPlayingPos, "pause");
            return;
          } else if (status == ManagedMediaPlayer.Status.PAUSED) {
            AudioPlayer.getInstance().resume();
            mAdapter.notifyItemChanged(mNowPlayingPos, "play");
            return;
          } else if (status == ManagedMediaPlayer.Status.INITIALIZED) {
            mRootView.showMessage("正在准备上一个资源，请稍候");
            return;
          }
        }
        // Any other status, or a different row, falls through here: the old row gets a "stop"
        // payload, and the new URL is played from the start.
        if (mNowPlayingPos >= 0) mAdapter.notifyItemChanged(mNowPlayingPos, "stop");
        AudioPlayer.getInstance().play(mBgmList.get(position).bgmResourceUrl);
        mNowPlayingPos = position;
        // The payload strings let the adapter redraw only the play state of the row instead of
        // rebinding it.
        mAdapter.notifyItemChanged(position, "play");
        break;
    }
  }

  /**
   *  拉去全部标签列表
   */
  public void initProjectTags() {
    mRootView.showLoading();
    addDispose(mDisposable = mAlpcerApi.getAllProjectTags(String.valueOf(factoryProject.getUid()))
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(alpcerRet -> {
          mRootView.hideLoading();
          if (alpcerRet.code == 0) {
            // An empty or null tag list is ignored, so the view is called only when there are tags
            // to show.
            if (alpcerRet.data != null && alpcerRet.data.size() > 0) { //加载全部标签和已有标签
              mRootView.getProjectTagsRet(alpcerRet.data);//拉取全部标签回调
            }
          } else {
            mRootView.showMessage(alpcerRet.getMsg());
          }
        }, throwable -> {
          mRootView.hideLoading();
          KLog.e(throwable);
          throwableStr((Activity) mRootView, throwable);
        }));
  }

  /**
   * The same filter instance is returned on every call; it is built once when the presenter is
   * created.
   */
  public InputFilter getTextFilter() {
    return mTextFilter;
  }

  /**
   * 设置开启模型开关
   * @param isChecked
   */
  public void setProjectOpened(boolean isChecked) {
    mRootView.showLoading();
    addDispose(mDisposable = mAlpcerApi.modifyProjectAttr(
            String.valueOf(factoryProject.getUid()), null, null, isChecked, null)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(alpcerRet -> {
              mRootView.hideLoading();
              if (alpcerRet.code == 0) {
                // The entity and local copy change only on success; on failure the switch is
                // turned back with the inverse value so it matches the stored state.
                factoryProject.setIsOpened(isChecked);
                mFactoryProjectDb.saveProject(factoryProject);
              } else {
                mRootView.setProjectOpenedViewStatusOnly(!isChecked);
                mRootView.showMessage(alpcerRet.getMsg());
              }
            }, throwable -> {
              mRootView.hideLoading();
              mRootView.setProjectOpenedViewStatusOnly(!isChecked);
              KLog.e(throwable);
              throwableStr((Activity) mRootView, throwable);
            }));
  }

  /**
   * 设置模型上线开关
   * @param isChecked
   */
  public void setProjectOnline(boolean isChecked) {
    mRootView.showLoading();
    addDispose(mDisposable = mAlpcerApi.setProjectOnlineStatus(
            String.valueOf(factoryProject.getUid()), isChecked)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(alpcerRet -> {
              mRootView.hideLoading();
              if (alpcerRet.code == 0) {
                // On success the activity result is set to OK, so the screen that opened it can
                // tell the online status changed.
                factoryProject.setIsOnline(isChecked);
                mFactoryProjectDb.saveProject(factoryProject);
                ((Activity) mRootView).setResult(Activity.RESULT_OK);
              } else {
                // Sets only the switch view back to the state before the tap, without another
                // request.
                mRootView.setProjectOnlineViewStatusOnly(!isChecked);
                mRootView.showMessage(alpcerRet.getMsg());
              }
            }, throwable -> {
              mRootView.hideLoading();
              mRootView.setProjectOnlineViewStatusOnly(!isChecked);
              KLog.e(throwable);
              throwableStr((Activity) mRootView, throwable);
            }));
  }
}
