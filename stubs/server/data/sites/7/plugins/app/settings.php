{"timeZone": "Europe/Rome", "siteInfoStation": "WH1080 on the pier.", "showConditions": false, "blockNum": 0, "notiNum": 0}
