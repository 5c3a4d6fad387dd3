package com.dralenia.demo.lockiot;

import com.dralenia.peig.lib2.PeigAPILibApplication;

/**
 * Application class of the demo; all behaviour comes from
 * {@link PeigAPILibApplication}.
 */

public class DemoApplication extends PeigAPILibApplication {

}
