package com.brivotia.gyb.jpush;

import cn.jpush.android.service.JCommonService;

/**
 * 极光推送所需的通用服务，需在AndroidManifest.xml中注册
 */
public class GybCommonService extends JCommonService {
}
