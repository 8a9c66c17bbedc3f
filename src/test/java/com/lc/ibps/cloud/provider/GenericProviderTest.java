/*
 * Checks GenericProvider's query and error helpers through an empty subclass. The first test seeds
 * five process-instance rows over JDBC, turns an APIRequest of suffixed parameters and one sort
 * into a QueryFilter, then checks which subjects BpmInstRepository returns and the page totals.
 * The second passes plain, platform and nested exceptions to the result setters and checks state,
 * message and cause.
 */
package com.lc.ibps.cloud.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import com.lc.ibps.AppTestBase;
import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.bpmn.persistence.entity.BpmInstPo;
import com.lc.ibps.bpmn.repository.BpmInstRepository;
import com.lc.ibps.cloud.entity.APIPageList;
import com.lc.ibps.cloud.entity.APIRequest;
import com.lc.ibps.cloud.entity.APIRequestSorts;
import com.lc.ibps.cloud.entity.APIResult;

class GenericProviderTest extends AppTestBase {
	/**
	 * Made with new, not injected, so only the methods it inherits are exercised.
	 */
	private final GenericProvider provider = new GenericProvider() {
	};
	@Autowired
	private BpmInstRepository bpmInstRepository;

	private List<String> subjects(List<BpmInstPo> list) {
		return list.stream().map(BpmInstPo::getSubject).collect(Collectors.toList());
	}

	@Test
	void queryFilterFromRequestFiltersSortsAndPages() {
		// Emptied first so the counts below see only these five rows.
		jdbc.update("DELETE FROM ibps_bpm_inst");
		// Columns follow the INSERT: ID_, SUBJECT_, PROC_DEF_KEY_, STATUS_. The key filter drops
		// q4, the like filter keeps the rest, and the status list drops q3, which leaves q1, q2
		// and q5.
		String[][] rows = { { "q1", "leave one", "leave", "running" }, { "q2", "leave two", "leave", "draft" },
				{ "q3", "leave three", "leave", "end" }, { "q4", "travel", "travel", "running" }, { "q5", "leave five", "leave", "running" } };
		for (String[] r : rows) {
			// The cast passes the array as the varargs array itself, so its four strings fill the
			// four placeholders in order.
			jdbc.update("INSERT INTO ibps_bpm_inst (ID_, SUBJECT_, PROC_DEF_KEY_, STATUS_) VALUES (?,?,?,?)", (Object[]) r);
		}
		// Page 1 of size 2, as the assertions bear out: two rows returned, and three matches make
		// two pages.
		APIRequest request = new APIRequest(1, 2);
		request.addParameters("PROC_DEF_KEY_", "leave");
		request.addParameters("SUBJECT_:like", "leave");
		request.addParameters("STATUS_:in", "running,draft");
		// The expected total of 3 means this empty not-equal filter removes none of the three
		// rows.
		request.addParameters("STATUS_:ne", "");
		// The key has no operator suffix and names no column; it is kept in the filter's params,
		// and the total of 3 shows it adds no condition.
		request.addParameters("formKey", "f1");
		APIRequestSorts sort = new APIRequestSorts();
		sort.setField("ID_");
		sort.setOrder("desc");
		request.getSorts().add(sort);
		QueryFilter filter = provider.getQueryFilter(request);
		assertEquals("f1", filter.getParams().get("formKey"));

		APIPageList<BpmInstPo> page = provider.getAPIPageList(bpmInstRepository.query(filter));
		// ID_ descending orders the matches q5, q2, q1, and page 1 of size 2 keeps the first two.
		assertEquals(List.of("leave five", "leave two"), subjects(page.getDataResult()));
		assertEquals(3, page.getPageResult().getTotalCount());
		assertEquals(2, page.getPageResult().getTotalPages());

		// This adds to the same request, so every earlier filter still holds; q1 and q2 are both
		// "le" q2, and descending order puts q2 first.
		request.addParameters("ID_:le", "q2");
		assertEquals(List.of("leave two", "leave one"), subjects(bpmInstRepository.query(provider.getQueryFilter(request))));
		// A key that carries SQL text instead of a field name must leave the result at the same
		// two rows.
		request.addParameters("SUBJECT_) OR (1=1", "x");
		assertEquals(2, bpmInstRepository.query(provider.getQueryFilter(request)).size());
	}

	@Test
	void exceptionResultsCarryTheStateItsTextAndTheCause() {
		APIResult<Void> result = new APIResult<>();
		provider.setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), new IllegalStateException("boom"));
		assertEquals(StateEnum.ERROR_BPMN.getCode(), result.getState());
		assertEquals(StateEnum.ERROR_BPMN.getText(), result.getMessage());
		assertEquals("boom", result.getCause());

		BaseException own = new BaseException(StateEnum.ERROR_BPMN_DEFINITION_FORMKEY_NOT_EMPTY.getCode(), "no form key");
		// A BaseException's own code replaces the code that is passed in, and the message becomes
		// that code's text, not "no form key".
		provider.setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), own);
		assertEquals(StateEnum.ERROR_BPMN_DEFINITION_FORMKEY_NOT_EMPTY.getCode(), result.getState());
		assertEquals(StateEnum.ERROR_BPMN_DEFINITION_FORMKEY_NOT_EMPTY.getText(), result.getMessage());

		// The reused result is overwritten again: the state comes from the argument, and the cause
		// is the innermost exception's message.
		provider.setDeepExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(),
				new RuntimeException("outer", new IllegalStateException("inner")));
		assertEquals(StateEnum.ERROR_BPMN.getCode(), result.getState());
		assertEquals("inner", result.getCause());
	}
}
