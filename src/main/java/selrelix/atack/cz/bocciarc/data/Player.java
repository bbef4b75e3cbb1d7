package selrelix.atack.cz.bocciarc.data;

import org.json.JSONObject;

/**
 * One player of players.json, e.g. {"nr": "101", "name": "Anna Novak", "country": "CZE", "team": "Praha"}.
 */
public class Player {
    private String nr, name, country, team;

    public Player(JSONObject json) {
        nr = json.optString("nr", null);
        name = json.optString("name", null);
        country = json.optString("country", "");
        team = json.optString("team", "");
    }

    public String getNr() {
        return nr;
    }

    public String getName() {
        return name;
    }

    public String getCountry() {
        return country;
    }

    public String getTeam() {
        return team;
    }

    /**
     * The name field of the name dialog takes this text when the player is picked.
     */
    @Override
    public String toString() {
        return name;
    }
}
