// Stand-in for the platform's sign-in: the request header X-User-Account names the signed-in user, resolved
// through the organisation stand-in; ContextUtil holds that user for the request. No header (or an unknown
// account) means no user.
package com.lc.ibps.org.stub;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.org.party.persistence.entity.PartyUserPo;

@Component
public class SignInFilter extends OncePerRequestFilter {
	public static final String HEADER = "X-User-Account";
	private final OrgStandIn org;

	public SignInFilter(OrgStandIn org) {
		this.org = org;
	}

	@Override
	protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws ServletException, IOException {
		String account = request.getHeader(HEADER);
		PartyUserPo user = account == null || account.isBlank() ? null : org.getByAccount(account.trim());
		ContextUtil.cleanAll();
		try {
			if (user != null) {
				ContextUtil.setCurrentUser(user);
			} else if (account != null && !account.isBlank()) {
				logger.warn("unknown account in " + HEADER + ": " + account);
			}
			chain.doFilter(request, response);
		} finally {
			ContextUtil.cleanAll();
		}
	}
}
