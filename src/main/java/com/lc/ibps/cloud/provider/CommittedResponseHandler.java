/*
 * Wraps Spring MVC return-value handling so that nothing more is written to a response that is
 * already committed. Once the RequestMappingHandlerAdapter bean is initialized, its existing
 * handlers are gathered into a composite. A single delegate, which supports every return type they
 * support, replaces them. The delegate marks the request handled when the response is committed,
 * and otherwise passes the value on unchanged.
 */
package com.lc.ibps.cloud.provider;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.core.MethodParameter;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.method.support.HandlerMethodReturnValueHandler;
import org.springframework.web.method.support.HandlerMethodReturnValueHandlerComposite;
import org.springframework.web.method.support.ModelAndViewContainer;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerAdapter;

/** An endpoint that already sent its answer itself (a download) gets no result written after it */
@Component
public class CommittedResponseHandler implements BeanPostProcessor {
	@Override
	public Object postProcessAfterInitialization(Object bean, String beanName) {
		if (bean instanceof RequestMappingHandlerAdapter) {
			RequestMappingHandlerAdapter adapter = (RequestMappingHandlerAdapter) bean;
			// The composite holds its own list of the current handlers, in the same order, before
			// the adapter's list is replaced.
			HandlerMethodReturnValueHandlerComposite others = new HandlerMethodReturnValueHandlerComposite().addHandlers(adapter.getReturnValueHandlers());
			List<HandlerMethodReturnValueHandler> handlers = new ArrayList<>();
			handlers.add(new HandlerMethodReturnValueHandler() {
				@Override
				public boolean supportsReturnType(MethodParameter returnType) {
					return others.supportsReturnType(returnType);
				}

				@Override
				public void handleReturnValue(Object value, MethodParameter type, ModelAndViewContainer mav, NativeWebRequest request) throws Exception {
					HttpServletResponse response = request.getNativeResponse(HttpServletResponse.class);
					// Marking the request handled stops Spring from resolving a view or writing a
					// body that the response can no longer take.
					if (response != null && response.isCommitted()) {
						mav.setRequestHandled(true);
					} else {
						others.handleReturnValue(value, type, mav, request);
					}
				}
			});
			// Leaves only the delegate on the adapter; the original handlers are reached through
			// it.
			adapter.setReturnValueHandlers(handlers);
		}
		return bean;
	}
}
