/*
 * Keeps download tasks in three sets, running (at most two), waiting in FIFO order, and paused,
 * and moves each task between them. Each transition sets the game's dlState, writes it through
 * DlGameDao and sends a local "dl_state" broadcast with the new code and the game id. This keeps
 * the database, listeners and in-memory sets in step. Freeing a running slot, by finishing or
 * pausing, starts the head of the waiting queue. initQueue rebuilds the sets from unfinished games
 * in the database and restarts those recorded as running.
 */
package com.dordavex.gameintro.util;

import android.content.Intent;

import com.dordavex.gameintro.MyApplication;
import com.dordavex.gameintro.db.DlGameDao;
import com.dordavex.gameintro.model.DlTask;
import com.dordavex.gameintro.model.Game;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

// 下载管理类（单例）
public class DlManager {

  /**
   * Maximum number of downloads running at once; runOrWait queues any task beyond it.
   */
  private static final int TASK_SIZE = 2;
  private static volatile DlManager sManager;
  /**
   * Running and paused tasks are keyed by game id, so one game has at most one task in each map.
   */
  private final ConcurrentHashMap<Integer, DlTask> mRunningTaskMap = new ConcurrentHashMap<>();
  private final ConcurrentLinkedQueue<DlTask> mWaitingTaskQueue = new ConcurrentLinkedQueue<>();
  private final ConcurrentHashMap<Integer, DlTask> mPausingTaskMap = new ConcurrentHashMap<>();

  private DlManager() {
  }

  public static DlManager getInstance() {
    if (sManager == null) {
      synchronized (DlManager.class) {
        if (sManager == null) {
          sManager = new DlManager();
        }
      }
    }
    return sManager;
  }

  public void initQueue() {
    // Clearing first lets the method run again without duplicating tasks.
    mRunningTaskMap.clear();
    mWaitingTaskQueue.clear();
    mPausingTaskMap.clear();
    ArrayList<Game> gameList = DlGameDao.queryUnfinishGameList();
    for (Game game : gameList) {
      switch (game.dlState) {
        case StateCode.WAITING:
          mWaitingTaskQueue.offer(new DlTask(game));
          break;
        case StateCode.PAUSING:
          mPausingTaskMap.put(game.id, new DlTask(game));
          break;
        case StateCode.RUNNING:
          mRunningTaskMap.put(game.id, new DlTask(game));
          break;
        default:
          break;
      }
    }
    // Restored running tasks are restarted directly rather than through startTask, so no state
    // write or broadcast happens and TASK_SIZE is not checked.
    for (Map.Entry<Integer, DlTask> entry : mRunningTaskMap.entrySet()) {
      DlTask task = entry.getValue();
      task.setStart();
      ThreadPool.getInstance().execute(task);
    }
  }

  /**
   * Only signals each running task to pause; the tasks stay in the running map and their stored
   * state is unchanged.
   */
  public void pauseAllRunningTask() {
    for (Map.Entry<Integer, DlTask> entry : mRunningTaskMap.entrySet()) {
      DlTask task = entry.getValue();
      task.setPause();
    }
  }

  /**
   * If the game is running it is paused and true is returned; false means it was not in the
   * running map.
   */
  public boolean checkRunningTask(int id) {
    boolean found = false;
    DlTask task = mRunningTaskMap.get(id);
    if (task != null) {
      found = true;
      pauseRunningTask(task);
    }
    return found;
  }

  public boolean checkWaitingTask(int id) {
    boolean found = false;
    // Linear scan of the queue that stops at the first task with this game id.
    for (DlTask task : mWaitingTaskQueue) {
      if (task.game.id == id) {
        found = true;
        pauseWaitingTask(task);
        break;
      }
    }
    return found;
  }

  public boolean checkPausingTask(int id) {
    boolean found = false;
    DlTask task = mPausingTaskMap.get(id);
    if (task != null) {
      found = true;
      startPausingTask(task);
    }
    return found;
  }

  /**
   * The game row is inserted before runOrWait, which then updates its state.
   */
  public void addNewTask(DlTask task) {
    DlGameDao.insertGame(task.game);
    runOrWait(task);
  }

  public void runOrWait(DlTask task) {
    if (mRunningTaskMap.size() < TASK_SIZE) {
      startTask(task);
    } else {
      task.game.dlState = StateCode.WAITING;
      DlGameDao.updateGameState(task.game.id, StateCode.WAITING);
      Intent intent = new Intent("dl_state");
      intent.putExtra("code", StateCode.WAITING);
      intent.putExtra("game_id", task.game.id);
      MyApplication.getContext().sendLocalBroadcast(intent);
      mWaitingTaskQueue.offer(task);
    }
  }

  public void startTask(DlTask task) {
    task.game.dlState = StateCode.RUNNING;
    DlGameDao.updateGameState(task.game.id, StateCode.RUNNING);
    Intent intent = new Intent("dl_state");
    intent.putExtra("code", StateCode.RUNNING);
    intent.putExtra("game_id", task.game.id);
    MyApplication.getContext().sendLocalBroadcast(intent);
    // The task enters the running map before execute, so finishTask can find it even if the
    // download ends at once.
    mRunningTaskMap.put(task.game.id, task);
    task.setStart();
    ThreadPool.getInstance().execute(task);
  }

  /**
   * An id not in the running map is ignored.
   */
  public void finishTask(int id) {
    DlTask task = mRunningTaskMap.get(id);
    if (task != null) {
      // Installation is launched before the state becomes INSTALL and the slot is freed.
      PkgUtils.installGame(task.game, 0);
      task.game.dlState = StateCode.INSTALL;
      DlGameDao.updateGameState(task.game.id, StateCode.INSTALL);
      Intent intent = new Intent("dl_state");
      intent.putExtra("code", StateCode.INSTALL);
      intent.putExtra("game_id", task.game.id);
      MyApplication.getContext().sendLocalBroadcast(intent);
      mRunningTaskMap.remove(task.game.id);
      startTaskFromWaitingQueue();
    }
  }

  public void startTaskFromWaitingQueue() {
    if (!mWaitingTaskQueue.isEmpty()) {
      // poll can still return null if another thread emptied the queue after the isEmpty check,
      // hence the null test.
      DlTask task = mWaitingTaskQueue.poll();
      if (task != null) {
        startTask(task);
      }
    }
  }

  public void pauseRunningTask(DlTask task) {
    task.setPause();
    task.game.dlState = StateCode.PAUSING;
    DlGameDao.updateGameState(task.game.id, StateCode.PAUSING);
    Intent intent = new Intent("dl_state");
    intent.putExtra("code", StateCode.PAUSING);
    intent.putExtra("game_id", task.game.id);
    MyApplication.getContext().sendLocalBroadcast(intent);
    // The slot is freed before a waiting task is promoted, so the running count stays within
    // TASK_SIZE.
    mRunningTaskMap.remove(task.game.id);
    mPausingTaskMap.put(task.game.id, task);
    startTaskFromWaitingQueue();
  }

  public void pauseWaitingTask(DlTask task) {
    task.game.dlState = StateCode.PAUSING;
    DlGameDao.updateGameState(task.game.id, StateCode.PAUSING);
    Intent intent = new Intent("dl_state");
    intent.putExtra("code", StateCode.PAUSING);
    intent.putExtra("game_id", task.game.id);
    MyApplication.getContext().sendLocalBroadcast(intent);
    // Pausing a waiting task frees no running slot, so nothing is promoted.
    mWaitingTaskQueue.remove(task);
    mPausingTaskMap.put(task.game.id, task);
  }

  public void startPausingTask(DlTask task) {
    // Resuming goes through runOrWait, so a resumed task may land in the waiting queue rather than
    // run.
    mPausingTaskMap.remove(task.game.id);
    runOrWait(task);
  }

  /**
   * Negative codes mark states while a download is pending; zero and positive codes mark states
   * outside a download.
   */
  public interface StateCode {
    // 已安装
    int INSTALL = 1;
    // 正常
    int NORMAL = 0;
    // 已开一次
    int OPEN = 2;
    // 暂停下载
    int PAUSING = -3;
    // 运行中
    int RUNNING = -1;
    // 等待中
    int WAITING = -2;
  }
}
