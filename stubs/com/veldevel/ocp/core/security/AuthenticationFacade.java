// Stand-in for the platform's sign-in service: one signed-in user, always the same.
package com.veldevel.ocp.core.security;

import org.springframework.stereotype.Component;

@Component
public class AuthenticationFacade {

    public static final long SIGNED_IN_USER_ID = 1L;

    public long currentUserId() {
        return SIGNED_IN_USER_ID;
    }
}
