// Stand-in for the npm library react-native-wechat: it registers no modules or views on this host.
package com.theweflex.react;

import standin.NoModulesPackage;

public class WeChatPackage extends NoModulesPackage {
}
