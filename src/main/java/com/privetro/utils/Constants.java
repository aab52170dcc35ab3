package com.privetro.utils;

import java.io.File;

/**
 * 系统常量
 */
public class Constants {

    /**
     * 工作目录，代码模板在其下的template目录中
     */
    public static final String SYS_BASE_PATH = System.getProperty("user.dir") + File.separator;
}
