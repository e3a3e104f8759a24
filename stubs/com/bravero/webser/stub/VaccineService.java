// Stand-in for the app's API server: a baby's vaccine records (/vaccine/baby/...).
package com.bravero.webser.stub;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import com.bravero.webser.auth.AuthService;
import com.bravero.webser.commons.api.CommonRes;
import com.bravero.webser.vaccine.api.BabyVaccineItem;
import com.bravero.webser.vaccine.api.BabyVaccineListRes;
import com.google.gson.reflect.TypeToken;

/**
 * Param bid. /vaccine/baby/data/get (the baby's records), /vaccine/baby/item/add and
 * /vaccine/baby/item/update (body a list of records), /vaccine/baby/item/remove (param id).
 */
public class VaccineService extends JsonController {

	private final AuthService authService;
	private final GrowthVaccineStore records;

	public VaccineService(AuthService authService, GrowthVaccineStore records) {
		this.authService = authService;
		this.records = records;
	}

	@Override
	protected CommonRes handle(HttpServletRequest request) {
		String path = request.getRequestURI();
		long uid = authService.getSession().getUID();
		long bid = Long.parseLong(request.getParameter("bid"));
		BabyVaccineListRes res = new BabyVaccineListRes();
		if (path.equals("/vaccine/baby/data/get")) {
			res.setList(records.getVaccines(uid, bid));
		} else if (path.equals("/vaccine/baby/item/add")) {
			res.setList(records.addVaccines(uid, bid, readItems(request)));
		} else if (path.equals("/vaccine/baby/item/update")) {
			records.updateVaccines(uid, bid, readItems(request));
		} else if (path.equals("/vaccine/baby/item/remove")) {
			records.removeVaccine(uid, bid, Long.parseLong(request.getParameter("id")));
		}
		return res;
	}

	private static List<BabyVaccineItem> readItems(HttpServletRequest request) {
		return read(request, new TypeToken<List<BabyVaccineItem>>() {}.getType());
	}
}
