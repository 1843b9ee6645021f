package fenteTec;

/**
 * 加载界面定时重绘线程
 *
 * 在加载界面（screenId == screenLoading）期间每 30ms 请求一次重绘，直到 loadCount 大于 0。
 * 继承自 Thread，在初始化时接受一个 GameCanvas 实例，用于访问界面状态和控制重绘。
 */
class LoadingRepaintThread extends Thread {

  // 引用主界面对象（GameCanvas），用于获取状态和调用 repaint()
  private final GameCanvas canvas;

  /**
   * 构造函数
   *
   * @param canvas 主界面对象，提供界面状态 screenId、计数 loadCount 以及 repaint() 方法
   */
  LoadingRepaintThread(GameCanvas canvas) {
    this.canvas = canvas;
  }

  /**
   * 重写 Thread 的 run() 方法，实现定时重绘。
   *
   * 线程逻辑：
   * 1. 只要 canvas 的 screenId == screenLoading 且 loadCount ≤ 0，就循环。
   * 2. 每次循环调用 {@link GameCanvas#repaint()} 请求重绘。
   * 3. 休眠 30ms（约 33 FPS），休眠被打断时退出循环。
   * 4. 循环退出后线程自然结束。
   */
  public synchronized void run() {
    // The loop ends once the loader starts counting after the last
    // icon, when loadCount turns positive.
    while (canvas.screenId == canvas.screenLoading && canvas.loadCount <= 0) {
      canvas.repaint();
      try {
        // 休眠 30ms，控制帧率约为 1000/30 ≈ 33 FPS
        Thread.sleep(30);
      } catch (Exception e) {
        break;
      }
    }
  }
}
