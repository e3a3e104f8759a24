// Stand-in for the app's API server: a baby's growth records (/growth/...).
package com.bravero.webser.stub;

import javax.servlet.http.HttpServletRequest;

import com.bravero.webser.auth.AuthService;
import com.bravero.webser.commons.api.CommonRes;
import com.bravero.webser.growth.api.GrowthData;
import com.bravero.webser.growth.api.GrowthDataListRes;
import com.bravero.webser.growth.api.GrowthDataRes;

/**
 * /growth/get (params bid, count, end: records before that time in ms), /growth/add and
 * /growth/update (body the record), /growth/delete (params bid, id). Records carry no timeline
 * activity.
 */
public class GrowthService extends JsonController {

	private final AuthService authService;
	private final GrowthVaccineStore records;

	public GrowthService(AuthService authService, GrowthVaccineStore records) {
		this.authService = authService;
		this.records = records;
	}

	@Override
	protected CommonRes handle(HttpServletRequest request) {
		String path = request.getRequestURI();
		long uid = authService.getSession().getUID();
		if (path.equals("/growth/get")) {
			String end = request.getParameter("end");
			String count = request.getParameter("count");
			GrowthDataListRes res = new GrowthDataListRes();
			res.setList(records.getGrowths(uid, Long.parseLong(request.getParameter("bid")),
					end == null ? null : Long.valueOf(end), count == null ? 100 : Integer.parseInt(count)));
			return res;
		}
		GrowthDataRes res = new GrowthDataRes();
		if (path.equals("/growth/add")) {
			res.setGrowthData(records.addGrowth(uid, read(request, GrowthData.class)));
		} else if (path.equals("/growth/update")) {
			res.setGrowthData(records.updateGrowth(uid, read(request, GrowthData.class)));
		} else if (path.equals("/growth/delete")) {
			res.setGrowthData(records.removeGrowth(uid, Long.parseLong(request.getParameter("bid")),
					Long.parseLong(request.getParameter("id"))));
		}
		return res;
	}
}
