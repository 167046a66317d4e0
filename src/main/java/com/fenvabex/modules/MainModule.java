package com.fenvabex.modules;

/**
 * The game's main module, always registered by MyApplication.
 */
public class MainModule implements IModule {
}
