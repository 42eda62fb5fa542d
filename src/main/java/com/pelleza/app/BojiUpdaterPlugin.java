package com.pelleza.app;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * 更新插件（BojiUpdater）。
 * <p>
 * 目前只在桥上注册，网页能找到它；还没有可调用的方法。
 */
@CapacitorPlugin(name = "BojiUpdater")
public class BojiUpdaterPlugin extends Plugin {
}
