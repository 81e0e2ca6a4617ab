package cn.obvolor.authentication.server;

import cn.obvolor.authentication.server.RealAuthManager;

interface AuthManager {
    RealAuthManager getInstance(in Bundle config);
}
