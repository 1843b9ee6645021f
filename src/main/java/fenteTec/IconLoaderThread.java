package fenteTec;

/**
 * 图标加载线程
 *
 * 该类继承自 Thread，在加载界面每次循环加载一个图标资源；
 * 全部加载完毕后再经过若干次循环进入主菜单。其他界面下仅触发重绘。
 */
class IconLoaderThread extends Thread {

  // 引用主界面对象（GameCanvas），用于访问 screenId、loadedIcons 等状态，以及调用 repaint()
  private final GameCanvas canvas;

  /**
   * 构造函数
   *
   * @param canvas 主界面对象，提供界面状态信息和重绘方法
   */
  IconLoaderThread(GameCanvas canvas) {
    this.canvas = canvas;
  }

  /**
   * 重写 Thread 的 run() 方法，实现异步图标加载。
   *
   * 线程工作流程：
   * 1. 进入无限循环，直到线程被中断。
   * 2. 若当前界面为加载界面（screenId == screenLoading）：
   *    - 若所有图标已加载完毕（loadedIcons == iconCount），则 loadCount 加 1，超过 10 后调用 showMainMenu 进入主菜单；
   *    - 否则加载下一个图标（根据 loadedIcons 索引拼接文件名），并将 loadedIcons 加 1。
   * 3. 若当前不是加载界面，仅触发重绘。
   * 4. 线程休眠 100ms，控制加载速度。
   * 5. 休眠被中断时 run 方法返回，线程结束。
   */
  public synchronized void run() {
    // Loads one icon per 100 ms, so 42 icons take about 4.2 s, and the main menu follows 11 ticks
    // later. Afterwards this thread's repaints drive every game frame.
    do {
      if (this.canvas.screenId != this.canvas.screenLoading) {
        // 非加载界面（例如已经处于主菜单或其他状态），仅触发重绘，不进行图标加载
        this.canvas.repaint();
      } else if (this.canvas.loadedIcons >= this.canvas.iconCount) {
        // 所有图标已加载完成，canvas.loadCount 记录此后的循环次数
        if (++canvas.loadCount > 10) {
          // 显示主菜单
          canvas.showMainMenu(true);
        }
      } else {
        // 仍有图标未加载，加载下一个并存入 iconImages
        // 图标文件名根据 loadedIcons 的索引拼接，例如 /icons/0.png, /icons/1.png ...
        this.canvas.iconImages[this.canvas.loadedIcons] = this.canvas
            .loadImage("/icons/" + String.valueOf(this.canvas.loadedIcons) + ".png");
        // 索引加 1，为下次加载做准备
        ++this.canvas.loadedIcons;
      }
      try {
        // 线程休眠 100ms，控制图标加载速度
        Thread.sleep(100L);
      } catch (InterruptedException ex) {
        // 线程被中断时结束线程
        return;
      }
    } while (true);
  }
}
