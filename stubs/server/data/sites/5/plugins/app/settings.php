{"timeZone": "Europe/Paris", "siteInfoDesc": "On the shore of the lake.", "conditionsHeader": "Lakeside now", "blockNum": 0, "notiNum": 0}
