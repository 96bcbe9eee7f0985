/*
 * Holds the app's user-facing text as read-only String properties of one object, grouped into
 * nested objects by screen or feature, so call sites read values like Copy.Deals.accept. Nearly
 * every property has a custom getter that passes a Persian string first and an English string
 * second to t. Because these are getters, the choice is made again on each read rather than once
 * at load. Nothing here stores or changes state; whatever t consults decides which text comes
 * back. A few entries bypass t, and several are templates whose %s or {name} slots the caller
 * fills.
 */
package ir.lansavan.app.ui

/**
 * Single source of truth for every user-facing string. UI code references
 * `Copy.Group.key` and never embeds the literal text, so the copy is auditable
 * from this one file. Each entry is resolved through [t], which picks the
 * Persian or the English text for the current language.
 */
object Copy {
    /**
     * A compile-time constant that does not go through t, so it returns the same Latin-script name
     * in both languages. Being const, it can also appear where Kotlin requires a constant, such as
     * another const val or an annotation argument.
     */
    const val nameLatin = "Lansavan"
    /**
     * Unlike nameLatin, this goes through t, so the shown app name switches script with the
     * language. The Persian text is a different word from nameLatin, so code that needs one stable
     * name across languages should read nameLatin instead.
     */
    val name: String get() = t("موبکس", "Lansavan")
    val tagline: String get() = t("هر موجودی، در چند ثانیه.", "Every listing, in seconds.")
    /**
     * Advisory wording only: nothing in this object checks the network or VPN state, so whoever
     * shows this message decides when the condition applies.
     */
    val policyVpn: String get() = t(
        "برای استفادهٔ پایدارتر پیشنهاد می‌شود VPN را خاموش کنید.",
        "For a more reliable connection, turn off VPN.",
    )
    /**
     * States the shop's verification status as plain text; the flag that decides whether to show
     * it is not read or kept here.
     */
    val policyUnverified: String get() = t(
        "فروشگاه شما هنوز تأیید نشده است.",
        "Your shop is not verified yet.",
    )

    /**
     * Like the other entries, this is computed on each access. Reading Copy.loading after a
     * language switch gives the new language's text, but a String saved earlier into a local val
     * keeps the old language until it is read again.
     */
    val loading: String get() = t("در حال بارگذاری…", "Loading…")
    val retry: String get() = t("تلاش دوباره", "Try again")
    val save: String get() = t("ذخیره", "Save")
    val cancel: String get() = t("انصراف", "Cancel")
    val confirm: String get() = t("تأیید", "Confirm")
    val close: String get() = t("بستن", "Close")
    val back: String get() = t("بازگشت", "Back")
    val search: String get() = t("جستجو", "Search")
    /**
     * The search placeholder lists sample attributes. Both versions end with the single ellipsis
     * character rather than three dots, which matches loading and Auth.phonePlaceholder style.
     */
    val searchAi: String get() = t(
        "جستجوی هوشمند: مدل، حافظه، رنگ…",
        "AI search: model, storage, color…",
    )
    /**
     * The generic message for a feature switched off remotely; Help.androidOff is the narrower
     * message for the whole Android app being off.
     */
    val featureOff: String get() = t(
        "این قابلیت فعلاً از طرف مدیر غیرفعال است.",
        "This feature is currently disabled by the operator.",
    )
    /**
     * The top-level noResults is the general empty-result label. Chat.noResults is a separate
     * entry with its own sentence, so changing one leaves the other as it was.
     */
    val noResults: String get() = t("نتیجه‌ای یافت نشد", "No results")
    /**
     * The bare currency word for labels beside amounts. Templates such as Compose.smartPrice
     * already include the unit, so adding tomanHint to those would show the unit twice.
     */
    val tomanHint: String get() = t("تومان", "Toman")
    val optional: String get() = t("اختیاری", "Optional")
    val all: String get() = t("همه", "All")
    val apply: String get() = t("اعمال", "Apply")
    val reset: String get() = t("بازنشانی", "Reset")
    val done: String get() = t("انجام شد", "Done")
    /**
     * Text for the control that fetches the next page. Help.homeBody describes the same list
     * growing as the user reaches its end.
     */
    val loadMore: String get() = t("بارگذاری موارد بیشتر", "Load more")
    val selectAll: String get() = t("انتخاب همه", "Select all")

    /**
     * Sign-in text, roughly in the order the flow shows it: phone entry, code entry, the password
     * alternative, then validation and phone-format hints.
     */
    object Auth {
        val loginTitle: String get() = t("ورود به موبکس", "Sign in to Lansavan")
        val loginSubtitle: String get() = t(
            "شمارهٔ موبایل خود را وارد کنید تا کد تأیید دریافت کنید.",
            "Enter your mobile number to receive a verification code.",
        )
        // Shown when neither the SMS-code path nor the password path is offered. The check that
        // finds this case lives elsewhere; this entry is only its wording.
        val loginUnavailable: String get() = t(
            "در حال حاضر هیچ روش ورودی فعال نیست. با پشتیبانی تماس بگیرید.",
            "No sign-in method is available. Contact support.",
        )
        val signupClosed: String get() = t(
            "ثبت‌نام کاربر جدید بسته است. اگر حساب دارید وارد شوید.",
            "New sign-ups are closed. Existing accounts can still sign in.",
        )
        val phone: String get() = t("شمارهٔ موبایل", "Mobile number")
        // The Persian placeholder uses Persian digits and the English one uses Latin digits. Both
        // group the number as 3-3-4, which matches the automatic spacing that phoneHint describes.
        val phonePlaceholder: String get() = t("۹۱۲ ۱۲۳ ۱۲۱۲", "912 123 1212")
        val sendCode: String get() = t("ارسال کد تأیید", "Send code")
        val otpSent: String get() = t("کد تأیید ارسال شد", "Verification code sent")
        val codeTitle: String get() = t("کد تأیید", "Verification code")
        // signedInPrefix and signedInSuffix are meant to wrap the phone number. Splitting the
        // sentence into two parts lets the Persian version put its closing verb after the number.
        val signedInPrefix: String get() = t("شما با شماره", "Signed in as")
        val signedInSuffix: String get() = t("وارد شده‌اید.", "")
        val enterSentCode: String get() = t("لطفاً کد ارسالی را وارد کنید.", "Enter the code we sent.")
        // The two-minute lifetime is fixed text in both languages. If the real code lifetime
        // changes, both strings must be edited by hand, because nothing here reads the actual
        // value.
        val codeTtl: String get() = t(
            "این کد تا ۲ دقیقه معتبر است.",
            "This code is valid for 2 minutes.",
        )
        val smsHint: String get() = t(
            "پیامک معمولاً ظرف چند ثانیه می‌رسد.",
            "SMS usually arrives within a few seconds.",
        )
        // The English sentence names spam folders as well as promotional ones, so it says a little
        // more than a word-for-word match of the Persian.
        val smsSpam: String get() = t(
            "اگر پیامک را ندیدید، پوشهٔ تبلیغاتی را هم بررسی کنید.",
            "If you don’t see it, check spam or promotional folders.",
        )
        val resend: String get() = t("ارسال مجدد کد", "Resend code")
        // Has one %s slot in both languages for the seconds left before resend; filled with 45 the
        // English reads "Resend in 45 s". In the Persian text the number sits inside the sentence,
        // so callers must format the whole template, not join pieces.
        val resendIn: String get() = t("ارسال مجدد در %s ثانیه", "Resend in %s s")
        val verify: String get() = t("تأیید و ورود", "Verify and sign in")
        // Subtitle for the password form. The Persian wording mentions a seller account
        // specifically, while the English is generic.
        val passwordSubtitle: String get() = t(
            "شمارهٔ موبایل و رمز عبور حساب فروشنده را وارد کنید.",
            "Enter your mobile number and password.",
        )
        // passwordLogin and otpLogin label the switch between the two sign-in methods. Each one
        // names the method the user would move to, not the one on screen.
        val passwordLogin: String get() = t("ورود با رمز عبور", "Sign in with password")
        val otpLogin: String get() = t("ورود با کد یک‌بارمصرف", "Sign in with SMS")
        val password: String get() = t("رمز عبور", "Password")
        val showPassword: String get() = t("نمایش رمز", "Show password")
        val hidePassword: String get() = t("پنهان کردن رمز", "Hide password")
        val login: String get() = t("ورود", "Sign in")
        val changePhone: String get() = t("تغییر شماره", "Change number")
        // invalidPhone and invalidCode are separate messages for the two sign-in steps, so the
        // number check and the code check can report their errors apart.
        val invalidPhone: String get() = t(
            "شمارهٔ موبایل معتبر نیست.",
            "That mobile number is not valid.",
        )
        val invalidCode: String get() = t(
            "کد تأیید معتبر نیست.",
            "That verification code is not valid.",
        )
        val countryIran: String get() = t("ایران", "Iran")
        // Tells users two input forms are accepted, with or without a leading zero, and that
        // spacing is added for them. The code that normalizes and spaces the input must keep to
        // this promise.
        val phoneHint: String get() = t(
            "با ۹۱۲ یا ۰۹۱۲ وارد کنید؛ فاصله‌گذاری خودکار است.",
            "Type 912… or 0912…; spacing is automatic.",
        )
        val phoneValid: String get() = t("شماره معتبر است", "Number looks valid")
        val stepPhone: String get() = t("شماره", "Number")
        val stepCode: String get() = t("کد", "Code")
        // An accessibility label that states the code length as six digits. If the code length
        // changes, this text has to change with it.
        val otpAria: String get() = t("کد تأیید ۶ رقمی", "6-digit verification code")
        // Describes where the one-time code appears in a development setup. Whether to show this
        // hint at all is decided outside this object.
        val devHint: String get() = t(
            "در محیط توسعه کد در لاگ سرور چاپ می‌شود.",
            "In development the code is printed in the API log.",
        )
    }

    /**
     * Chat text for the conversation list, the open thread, and the actions on a single message,
     * including edit and delete.
     */
    object Chat {
        val empty: String get() = t("هنوز گفتگویی ندارید.", "No conversations yet.")
        val placeholder: String get() = t("پیام خود را بنویسید", "Write a message")
        val send: String get() = t("ارسال", "Send")
        /**
         * Written as a ready-to-send message in the sender's voice rather than as an instruction;
         * dealerHello below works the same way for a wholesale contact.
         */
        val startHint: String get() = t("سلام، موجودی هنوز هست؟", "Hi, is this still available?")
        val photo: String get() = t("تصویر", "Photo")
        val attachPhoto: String get() = t("ارسال تصویر", "Send photo")
        val dealerHello: String get() = t(
            "سلام، برای همکاری پیام می‌دهم.",
            "Hi, messaging you about wholesale.",
        )
        /**
         * Shown when the shop being messaged is the user's own. The ownership comparison happens
         * elsewhere.
         */
        val ownShop: String get() = t(
            "این فروشگاه خود شماست.",
            "This is your own shop.",
        )
        val you: String get() = t("شما", "You")
        val newMessage: String get() = t("پیام جدید", "New message")
        val unreadBadge: String get() = t("گفتگوی خوانده‌نشده", "Unread chat")
        /**
         * hide and hideConfirm remove a conversation from the user's list only, as hideConfirm
         * says. That is a different action from deleteMessage, whose result shows as the deleted
         * placeholder.
         */
        val hide: String get() = t("حذف از فهرست", "Remove from list")
        val hideConfirm: String get() = t(
            "این گفتگو فقط از فهرست شما حذف می‌شود.",
            "This chat is removed from your list only.",
        )
        val deleteMessage: String get() = t("حذف پیام", "Delete message")
        val deleted: String get() = t("این پیام حذف شد", "This message was deleted")
        val copy: String get() = t("کپی", "Copy")
        val copied: String get() = t("کپی شد", "Copied")
        val seen: String get() = t("دیده شد", "Seen")
        val sent: String get() = t("ارسال شد", "Sent")
        val today: String get() = t("امروز", "Today")
        /**
         * search filters the conversation list, while searchMessages searches inside one thread.
         * Both share Chat.noResults when nothing matches.
         */
        val search: String get() = t("جستجوی گفتگو", "Search chats")
        val searchMessages: String get() = t("جستجو در پیام‌ها", "Search messages")
        val noResults: String get() = t("نتیجه‌ای پیدا نشد.", "No matches.")
        val emptyThread: String get() = t(
            "هنوز پیامی در این گفتگو نیست. اولین پیام را بفرستید.",
            "No messages yet. Send the first one.",
        )
        val actions: String get() = t("عملیات پیام", "Message actions")
        /**
         * edited is the badge on a changed message, edit starts editing, and saveEdit commits it.
         * These are three separate entries, so the badge text can change without touching the
         * buttons.
         */
        val edited: String get() = t("ویرایش‌شده", "Edited")
        val edit: String get() = t("ویرایش", "Edit")
        val saveEdit: String get() = t("ثبت ویرایش", "Save edit")
    }

    /**
     * One composer for two kinds of post, stock for sale and buy requests. Model, variant,
     * condition and photo fields are shared, and submitInventory and submitRequest label the two
     * submit actions.
     */
    object Compose {
        val title: String get() = t("افزودن به شبکه", "Add to the network")
        val subtitle: String get() = t(
            "موجودی بگذارید یا درخواست خرید ثبت کنید.",
            "List stock or post a buy request.",
        )
        val inventory: String get() = t("افزودن موجودی", "Add inventory")
        val inventoryHint: String get() = t(
            "گوشی‌هایی که برای فروش دارید را با قیمت وارد کنید.",
            "Enter phones you can sell, with prices.",
        )
        val request: String get() = t("درخواست خرید", "Buy request")
        val requestHint: String get() = t(
            "مدلی که می‌خواهید بخرید را ثبت کنید تا فروشندگان مطلع شوند.",
            "Post the model you want so sellers can see it.",
        )
        val catalogHint: String get() = t(
            "مثلاً آیفون ۱۴، ۱۳ پرو، S25 Ultra",
            "e.g. iPhone 14, 13 Pro, S25 Ultra",
        )
        val quantity: String get() = t("تعداد", "Quantity")
        /**
         * Three separate prices: wholesale for peers, suggested retail, and the seller's own
         * purchase cost. Each has its own visibility entry below.
         */
        val wholesale: String get() = t("قیمت همکاری", "Wholesale price")
        val retail: String get() = t("قیمت پیشنهادی فروش", "Suggested retail")
        val purchase: String get() = t("قیمت خرید", "Purchase price")
        /**
         * These toggles point in different directions. purchasePublic is opt-in, so checking it
         * reveals the purchase price, while hideWholesale and hideRetail are opt-out, so checking
         * them conceals a price. A checked box means opposite things across them.
         */
        val purchasePublic: String get() = t(
            "همکاران بتوانند قیمت خرید را ببینند",
            "Let peers see the purchase price",
        )
        val hideWholesale: String get() = t(
            "قیمت همکاری برای همکاران مخفی باشد",
            "Hide wholesale price from peers",
        )
        val hideRetail: String get() = t(
            "قیمت مصرف‌کننده در آگهی عمومی نباشد",
            "Hide retail price on the public listing",
        )
        /**
         * One %s slot for an already formatted amount, with the currency word inside the template.
         * For example, "1,250,000" gives "Smart market price: 1,250,000 Toman", so callers should
         * not add tomanHint.
         */
        val smartPrice: String get() = t(
            "قیمت هوشمند بازار: %s تومان",
            "Smart market price: %s Toman",
        )
        /**
         * The fallback to smartPrice when there is no figure to put into its %s slot.
         */
        val smartPriceNone: String get() = t(
            "برای این مدل هنوز دادهٔ کافی برای قیمت هوشمند نیست.",
            "Not enough market data for a smart price yet.",
        )
        val maxPrice: String get() = t("سقف قیمت", "Max price")
        val condition: String get() = t("وضعیت دستگاه", "Condition")
        val grade: String get() = t("درجه ظاهری", "Grade")
        val warranty: String get() = t("گارانتی", "Warranty")
        val warrantyMonths: String get() = t("مدت گارانتی (ماه)", "Warranty (months)")
        val registration: String get() = t("وضعیت رجیستر", "Registration")
        /**
         * The label includes the percent sign; the Persian version uses the Arabic-script percent
         * sign, and the English uses the Latin one.
         */
        val battery: String get() = t("سلامت باتری (٪)", "Battery health (%)")
        val cycles: String get() = t("سایکل شارژ", "Charge cycles")
        val partNumber: String get() = t("پارت نامبر", "Part number")
        val notes: String get() = t("توضیحات", "Notes")
        val photos: String get() = t("تصاویر", "Photos")
        val gallery: String get() = t("انتخاب از گالری", "Choose from gallery")
        val camera: String get() = t("گرفتن عکس", "Take photo")
        val submitInventory: String get() = t("ثبت موجودی", "Publish listing")
        val submitRequest: String get() = t("ثبت درخواست", "Submit request")
        /**
         * pickModel asks for a model first and pickVariant then asks for color and storage. This
         * matches the order in which a variant depends on its model.
         */
        val pickVariant: String get() = t(
            "رنگ و حافظه را انتخاب کنید",
            "Choose color and storage",
        )
        val pickModel: String get() = t("ابتدا مدل را انتخاب کنید", "Select a model first")
        val done: String get() = t("ثبت شد.", "Saved.")
        val needShop: String get() = t(
            "برای ثبت موجودی ابتدا باید فروشگاه داشته باشید.",
            "Create a shop before listing stock.",
        )
        val color: String get() = t("رنگ", "Color")
        val storage: String get() = t("حافظه", "Storage")
        val network: String get() = t("شبکهٔ ارتباطی", "Network")
        /**
         * manual and hideManual are the open and close labels for the same brand-and-model lists.
         * Each one describes the state the user would switch to.
         */
        val manual: String get() = t(
            "انتخاب دستی برند و مدل",
            "Pick brand and model manually",
        )
        val hideManual: String get() = t(
            "بستن لیست برند و مدل",
            "Hide brand and model lists",
        )
        val changeModel: String get() = t("تغییر مدل گوشی", "Change phone model")
        /**
         * Explains that a model change invalidates the earlier color and storage, because those
         * may not exist on the new model. The user must choose them again before saving.
         */
        val modelNeedsVariant: String get() = t(
            "مدل عوض شد. رنگ و حافظهٔ سازگار با مدل جدید را انتخاب کنید، بعد ثبت کنید.",
            "The model changed. Pick a color and storage that exist on the new model, then save.",
        )
        val brand: String get() = t("برند", "Brand")
        val model: String get() = t("مدل", "Model")
        /**
         * Label for a free-text model name when the model is not in the brand and model lists.
         */
        val customModel: String get() = t("نام مدل (متفرقه)", "Custom model name")
        val selected: String get() = t("انتخاب‌شده", "Selected")
        val noMatches: String get() = t("مدلی پیدا نشد", "No matching model")
        val pricing: String get() = t("قیمت‌گذاری", "Pricing")
    }

    /**
     * Deal text covering the live and history tabs, the detail screen, the status labels, and the
     * buyer and seller filters.
     */
    object Deals {
        val live: String get() = t("زنده", "Live")
        val history: String get() = t("تاریخچه", "History")
        val emptyLive: String get() = t("هیچ معامله جاری وجود ندارد.", "No open deals.")
        val emptyHistory: String get() = t("معاملهٔ تمام‌شده‌ای ثبت نشده است.", "No completed deals yet.")
        val detail: String get() = t("جزئیات معامله", "Deal details")
        val transition: String get() = t("تغییر وضعیت", "Change status")
        val matches: String get() = t("تطبیق", "Matches")
        val offers: String get() = t("پیشنهاد", "Offer")
        val accept: String get() = t("قبول درخواست", "Accept")
        val reject: String get() = t("رد معامله", "Decline")
        val complete: String get() = t("اتمام معامله", "Complete deal")
        /**
         * The confirmation states three effects of completing: the deal closes, moves to history,
         * and the sold stock is removed. It only describes what happens; carrying it out is done
         * elsewhere.
         */
        val completeConfirm: String get() = t(
            "معامله تمام می‌شود، به تاریخچه می‌رود و موجودی فروخته‌شده از لیست کم می‌شود.",
            "The deal will close, move to history, and sold stock will be removed.",
        )
        val cancel: String get() = t("لغو معامله", "Cancel deal")
        val cancelConfirm: String get() = t(
            "این معامله به تاریخچه می‌رود.",
            "This deal moves to history.",
        )
        val chat: String get() = t("گفتگو با طرف معامله", "Message counterpart")
        val call: String get() = t("تماس تلفنی", "Call")
        /**
         * waitingSeller through cancelled are six status labels. Only done and cancelled match the
         * finished states that hintHistory describes; the mapping from a deal's status to a label
         * is kept outside this object.
         */
        val waitingSeller: String get() = t(
            "در انتظار قبول فروشنده",
            "Waiting for seller",
        )
        val waitingYou: String get() = t("در انتظار اقدام شما", "Waiting for you")
        val negotiating: String get() = t("در حال مذاکره قیمت", "Price negotiation")
        val inProgress: String get() = t("در حال انجام", "In progress")
        val done: String get() = t("تمام‌شده", "Completed")
        val cancelled: String get() = t("لغو شده", "Cancelled")
        val youBuyer: String get() = t("شما خریدارید", "You are the buyer")
        val youSeller: String get() = t("شما فروشنده‌اید", "You are the seller")
        val party: String get() = t("طرف معامله", "Counterpart")
        val actions: String get() = t("اقدام‌ها", "Actions")
        /**
         * holdLeft and minutes are separate pieces that a caller must place around a number,
         * unlike Home.reservedUntil, which carries its own %s slot.
         */
        val holdLeft: String get() = t("رزرو · باقی‌مانده", "Hold remaining")
        val minutes: String get() = t("دقیقه", "min")
        val syncNotice: String get() = t("اعلان چت و معامله فعال است", "Chat and deal alerts are on")
        val search: String get() = t(
            "جستجوی محصول، فروشگاه یا شماره معامله",
            "Search product, shop or deal number",
        )
        val units: String get() = t("دستگاه", "units")
        val copyRef: String get() = t("کپی شماره معامله", "Copy deal number")
        val copied: String get() = t("کپی شد", "Copied")
        val share: String get() = t("اشتراک‌گذاری خلاصه", "Share summary")
        val sms: String get() = t("پیامک", "SMS")
        val city: String get() = t("شهر", "City")
        val trust: String get() = t("اعتماد", "Trust")
        /**
         * buyerFilter, sellerFilter and allFilter label the role filter. allFilter shows both
         * roles, matching the mixed list that hintLive describes.
         */
        val buyerFilter: String get() = t("خریدهای من", "My purchases")
        val sellerFilter: String get() = t("فروش‌های من", "My sales")
        val allFilter: String get() = t("همه نقش‌ها", "All roles")
        /**
         * Tells the seller that after accepting, only the complete action is left, which matches
         * the single complete entry among the deal actions.
         */
        val acceptConfirm: String get() = t(
            "با قبول، معامله شروع می‌شود. بعد فقط دکمهٔ اتمام معامله لازم است.",
            "Accepting starts the deal. Later you only need Complete.",
        )
        val timeline: String get() = t("روند معامله", "Timeline")
        val hintLive: String get() = t(
            "خرید و فروش ناتمام شما. با اتمام یا لغو، به تاریخچه می‌روند.",
            "Open buys and sales. They move to history when completed or cancelled.",
        )
        val hintHistory: String get() = t(
            "معامله‌هایی که خریده‌اید یا فروخته‌اید و تمام یا لغو شده‌اند.",
            "Deals you bought or sold that are completed or cancelled.",
        )
        val unitPrice: String get() = t("قیمت هر دستگاه", "Unit price")
        val quantity: String get() = t("تعداد", "Quantity")
        val createdAt: String get() = t("ثبت", "Created")
    }

    /**
     * Help text, with short labels for the guide, support tickets and assistant first, followed by
     * guide sections written as Title and Body pairs from homeTitle to supportBody.
     */
    object Help {
        val title: String get() = t("راهنمایی و پشتیبانی", "Help and support")
        val guide: String get() = t("راهنمایی", "Guide")
        val support: String get() = t("پشتیبانی", "Support")
        val assistant: String get() = t("دستیار هوشمند", "AI assistant")
        val subject: String get() = t("موضوع", "Subject")
        val body: String get() = t("متن پیام", "Message")
        val send: String get() = t("ارسال تیکت", "Send ticket")
        val sent: String get() = t("تیکت شما ارسال شد.", "Your ticket was sent.")
        val tickets: String get() = t("تیکت‌های من", "My tickets")
        val empty: String get() = t("هنوز تیکتی ندارید.", "You have no tickets yet.")
        val ask: String get() = t("پرسیدن", "Ask")
        val askHint: String get() = t("سؤال خود را بنویسید…", "Type your question…")
        /**
         * The assistant's reply when nothing matches, which points the user to the other two help
         * routes, the guide and a ticket.
         */
        val noAnswer: String get() = t(
            "پاسخ آماده‌ای پیدا نشد. از راهنما بخوانید یا تیکت بفرستید.",
            "No ready answer. Read the guide or send a ticket.",
        )
        val androidOff: String get() = t(
            "نسخهٔ اندروید فعلاً از طرف مدیر غیرفعال است.",
            "The Android app is currently disabled by the operator.",
        )

        /**
         * Each guide section is a Title and Body pair. Adding a section means adding both entries,
         * in the same place in the list as the others.
         */
        val homeTitle: String get() = t("خانه و جستجو", "Home and search")
        val homeBody: String get() = t(
            "در خانه موجودی زندهٔ همکاران را می‌بینید. جستجو را به زبان خودتان بنویسید. فیلتر شهر و وضعیت را اعمال کنید و با رسیدن به انتهای فهرست موارد بیشتر بارگذاری می‌شود.",
            "Home shows live peer stock. Search in your own words, apply city and condition filters, and load more at the end of the list.",
        )
        val inventoryTitle: String get() = t("موجودی من", "My inventory")
        /**
         * The body says purchase and retail fields appear only when allowed. The permission check
         * lives elsewhere, so this text and that check must agree.
         */
        val inventoryBody: String get() = t(
            "از افزودن، گوشی را با مدل، تعداد و قیمت همکاری ثبت کنید. قیمت خرید و مصرف‌کننده فقط اگر مدیر اجازه داده باشد دیده می‌شود. چند آیتم را می‌توانید با هم منتشر، متوقف یا حذف کنید.",
            "Add a phone with model, quantity and wholesale price. Purchase and retail fields appear only if allowed. You can publish, pause or delete several items together.",
        )
        val dealsTitle: String get() = t("معاملات", "Deals")
        val dealsBody: String get() = t(
            "از کارت موجودی درخواست معامله بفرستید. فروشنده قبول یا رد می‌کند. رزرو دستگاه را قفل می‌کند. گفتگوی همان معامله از همین صفحه باز می‌شود.",
            "Send a deal request from a listing. The seller accepts or declines. A reservation holds the unit. Chat for that deal opens from the same screen.",
        )
        val chatTitle: String get() = t("گفتگو", "Chat")
        val chatBody: String get() = t(
            "چت بین فروشگاه‌هاست. اگر فروشگاه تأیید نشده باشد ممکن است چت محدود باشد. قیمت خرید خصوصی و IMEI کامل را در پیام ننویسید.",
            "Chat is between shops. Unverified shops may be limited. Do not paste private purchase prices or full IMEI.",
        )
        val intelTitle: String get() = t("هوش بازار", "Market intel")
        /**
         * Explains the privacy rule that figures appear only once enough shops contribute. The
         * threshold is not stated in the text, so changing it needs no edit here.
         */
        val intelBody: String get() = t(
            "میانهٔ قیمت و فرصت خرید اینجاست. اعداد فقط وقتی تعداد فروشنده کافی باشد نشان داده می‌شود تا قیمت کسی فاش نشود.",
            "Medians and buy opportunities live here. Figures appear only when enough shops contribute, so no one price is exposed.",
        )
        val settingsTitle: String get() = t("تنظیمات و حساب", "Settings and account")
        val settingsBody: String get() = t(
            "پروفایل، فروشگاه، ظاهر و خروج از این بخش است. حذف حساب فقط وقتی دیده می‌شود که مدیر اجازه داده باشد.",
            "Profile, shop, appearance and sign-out live here. Delete account appears only if the operator allows it.",
        )
        val supportTitle: String get() = t("پشتیبانی", "Support")
        /**
         * Repeats, for tickets, the warning in chatBody not to paste private purchase prices or a
         * full IMEI, and adds passwords to the list.
         */
        val supportBody: String get() = t(
            "موضوع و متن تیکت را بفرستید. پاسخ در همین بخش می‌آید. رمز، قیمت خرید خصوصی و IMEI کامل را ننویسید.",
            "Send a subject and message. Replies appear here. Do not include passwords, private purchase prices or full IMEI.",
        )
    }

    /**
     * Home feed text: sorting, city and price filters, listing detail, reservation, and the
     * deal-request sheet.
     */
    object Home {
        val subtitle: String get() = t(
            "موجودی زندهٔ شبکه را ببینید و فیلتر کنید.",
            "Browse and filter live network stock.",
        )
        /**
         * sortPriority is the default ordering label. sortNewest through sortTrust are the
         * user-selectable alternatives, each a separate entry.
         */
        val sortPriority: String get() = t("اولویت نمایش", "Display priority")
        val city: String get() = t("شهر", "City")
        val cityAll: String get() = t("همهٔ شهرها", "All cities")
        val cityTitle: String get() = t("انتخاب شهر", "Choose city")
        val citySearch: String get() = t("جستجوی شهر", "Search cities")
        val filter: String get() = t("فیلتر", "Filter")
        val filterTitle: String get() = t("فیلتر جستجو", "Search filters")
        val models: String get() = t("برند و مدل", "Brand and model")
        /**
         * reserve and reserved use the same Persian word but different English, an action versus a
         * state. Keeping two keys lets the English tell them apart.
         */
        val reserve: String get() = t("رزرو", "Reserve")
        val deal: String get() = t("درخواست معامله", "Request deal")
        val message: String get() = t("پیام", "Message")
        val available: String get() = t("موجود", "Available")
        val reserved: String get() = t("رزرو", "Reserved")
        /**
         * One %s slot for minutes left; filled with 12 the English reads "Reserved · 12 min left".
         * The separator dot is inside the template, so callers pass only the number.
         */
        val reservedUntil: String get() = t(
            "رزرو · %s دقیقه تا آزادسازی",
            "Reserved · %s min left",
        )
        val fullyReserved: String get() = t(
            "این محصول در حال حاضر رزرو است و پس از پایان مهلت دوباره آزاد می‌شود.",
            "This unit is reserved and will free when the hold ends.",
        )
        /**
         * agreeListed and counterPrice are the two ways to send a deal request. The proposedPrice
         * field applies to the counter-offer choice.
         */
        val agreeListed: String get() = t(
            "با قیمت اعلام‌شده موافقم",
            "Agree to listed price",
        )
        val counterPrice: String get() = t(
            "پیشنهاد قیمت دیگر",
            "Counter-offer",
        )
        val proposedPrice: String get() = t("قیمت پیشنهادی", "Proposed price")
        val dealNotes: String get() = t(
            "توضیحات برای فروشنده",
            "Note for the seller",
        )
        val submitDeal: String get() = t(
            "ارسال درخواست معامله",
            "Send deal request",
        )
        val seller: String get() = t("فروشنده", "Seller")
        val product: String get() = t("جزئیات محصول", "Product details")
        val shop: String get() = t("فروشگاه و فروشنده", "Shop and seller")
        val goToShop: String get() = t("برو به صفحه فروشگاه", "Go to shop page")
        val specs: String get() = t("مشخصات", "Specs")
        val sort: String get() = t("مرتب‌سازی", "Sort")
        val sortNewest: String get() = t("جدیدترین‌ها", "Newest")
        val sortNearest: String get() = t("نزدیک‌ترین‌ها", "Nearest")
        val sortFresh: String get() = t("تازه‌ترین تأیید", "Freshest")
        val sortPriceAsc: String get() = t("ارزان‌ترین", "Lowest price")
        val sortPriceDesc: String get() = t("گران‌ترین", "Highest price")
        val sortTrust: String get() = t("اعتماد", "Trust")
        val minPrice: String get() = t("حداقل قیمت", "Min price")
        val maxPrice: String get() = t("حداکثر قیمت", "Max price")
        val storage: String get() = t("حافظه", "Storage")
        val owner: String get() = t("مالک", "Owner")
        val address: String get() = t("آدرس", "Address")
        val phone: String get() = t("تلفن", "Phone")
        /**
         * Home.trust uses a different Persian word from Deals.trust and Intel.trust, while all
         * three read "Trust" in English. Editing one does not update the others.
         */
        val trust: String get() = t("اعتبار", "Trust")
        val chatShop: String get() = t("گفتگو با فروشنده", "Message seller")
    }

    /**
     * Market intel text: dealer directory, opportunities, the titled brief cards, volume periods,
     * and shop profile labels.
     */
    object Intel {
        val status: String get() = t("وضعیت", "Status")
        val dealers: String get() = t("فروشندگان", "Dealers")
        val news: String get() = t("فرصت‌ها", "Opportunities")
        val emptyNews: String get() = t("فرصت بازاری ثبت نشده است.", "No market opportunities yet.")
        val emptyPrices: String get() = t("هنوز دادهٔ قیمتی برای نمایش نیست.", "Not enough market data yet.")
        val emptyDealers: String get() = t("فروشنده‌ای پیدا نشد.", "No dealers found.")
        val searchDealers: String get() = t("جستجوی نام فروشگاه", "Search shops")
        val distanceUnknown: String get() = t("فاصله نامشخص", "Distance unknown")
        /**
         * Defines an opportunity as a listing priced below the network average for the same model.
         * The calculation happens elsewhere; this is only its description.
         */
        val opportunityIntro: String get() = t(
            "موجودی‌هایی که قیمت همکاری‌شان از میانگین همان مدل در شبکه پایین‌تر است.",
            "Listings priced below the network average for the same model.",
        )
        val belowMedian: String get() = t("%s٪ زیر میانگین بازار", "%s% below market average")
        val openListing: String get() = t("مشاهده موجودی", "View listing")
        val briefIntroTitle: String get() = t("هوش بازار موبکس", "Lansavan market intelligence")
        val briefIntroBody: String get() = t(
            "این خلاصه از معاملات تکمیل‌شده، موجودی فعال و درخواست‌های باز شبکه ساخته می‌شود؛ تضمین مالی نیست.",
            "Built from completed deals, live stock and open buy requests. Not a financial guarantee.",
        )
        val briefPulseTitle: String get() = t("نبض ۷ و ۳۰ روزه", "7- and 30-day pulse")
        /**
         * Uses named tokens instead of %s: {count}, {change7} and {change30}, in both languages.
         * Substituting count 40, change7 -2 and change30 5 gives "40 models have wholesale prices.
         * 7-day -2% and 30-day 5%."
         */
        val briefPulseBody: String get() = t(
            "{count} مدل با قیمت همکاری فعال است. تغییر ۷روزه {change7}٪ و تغییر ۳۰روزه {change30}٪.",
            "{count} models have wholesale prices. 7-day {change7}% and 30-day {change30}%.",
        )
        val briefHotTitle: String get() = t("پرفروش این هفته", "This week’s best seller")
        /**
         * The brief templates from here down share the {model} token. This one also takes {count},
         * which fills the completed-sales number in both languages.
         */
        val briefHotBody: String get() = t(
            "{model} با {count} فروش تکمیل‌شده در شبکه.",
            "{model} with {count} completed sales.",
        )
        val briefGapTitle: String get() = t("کمبود عرضه", "Tight supply")
        /**
         * Takes {model}, {demand} and {supply}; with 9 and 3 the English reads "…: 9 requests vs 3
         * units." Both languages use the same token names, so one substitution works for either.
         */
        val briefGapBody: String get() = t(
            "{model}: {demand} درخواست در برابر {supply} واحد موجودی.",
            "{model}: {demand} requests vs {supply} units.",
        )
        val briefDropTitle: String get() = t("بیشترین افت قیمت", "Biggest drop")
        /**
         * briefDropBody and briefRiseBody take the same {model} and {percent} tokens. The sentence
         * supplies the direction, so {percent} should be a magnitude, since a minus sign would
         * read oddly after the word "cheaper".
         */
        val briefDropBody: String get() = t(
            "{model} نسبت به هفتهٔ قبل {percent}٪ ارزان‌تر شده است.",
            "{model} is {percent}% cheaper than last week.",
        )
        val briefRiseTitle: String get() = t("بیشترین رشد قیمت", "Biggest rise")
        val briefRiseBody: String get() = t(
            "{model} نسبت به هفتهٔ قبل {percent}٪ گران‌تر شده است.",
            "{model} is {percent}% more expensive than last week.",
        )
        val briefWatchTitle: String get() = t("مدل داغ شبکه", "Hottest model")
        val briefWatchBody: String get() = t(
            "{model} بیشترین گردش موجودی و تقاضا را دارد.",
            "{model} has the most stock and demand movement.",
        )
        val emptyAlerts: String get() = t("هشداری تنظیم نشده است.", "No alerts set.")
        val units: String get() = t("واحد", "units")
        val demand: String get() = t("تقاضا", "Demand")
        val trust: String get() = t("اعتماد", "Trust")
        val avgPrice: String get() = t("میانگین قیمت همکاری", "Average wholesale")
        val hotSell: String get() = t("پرفروش‌ها", "Best sellers")
        val coldSell: String get() = t("کم‌فروش‌ها", "Slow sellers")
        val hotDemand: String get() = t("پرتقاضا", "High demand")
        val rises: String get() = t("افزایش قیمت", "Price rises")
        val drops: String get() = t("کاهش قیمت", "Price drops")
        val gap: String get() = t("کمبود عرضه", "Tight supply")
        val snapshot: String get() = t("نمای هوشمند بازار", "Market intelligence")
        val snapshotHint: String get() = t(
            "میانگین قیمت همکاری هر مدل، درصد تغییر، نبض بازار و پرفروش و کم‌فروش روز و هفته و ماه.",
            "Per-model wholesale averages, percent moves, market pulse, and hot/slow sellers for day, week and month.",
        )
        val pulse: String get() = t("نبض قیمت بازار", "Market price pulse")
        val pulseHint: String get() = t(
            "میانگین درصد تغییر قیمت همکاری در ۷ روز گذشته.",
            "Average wholesale price change over the last 7 days.",
        )
        val wholesaleAverages: String get() = t("میانگین قیمت همکاری به تفکیک مدل", "Average wholesale by model")
        val volume: String get() = t("پرفروش و کم‌فروش", "Best and slow sellers")
        /**
         * volumeDay, volumeWeek and volumeMonth label the three periods named in snapshotHint for
         * the best and slow seller lists.
         */
        val volumeDay: String get() = t("روز", "Day")
        val volumeWeek: String get() = t("هفته", "Week")
        val volumeMonth: String get() = t("ماه", "Month")
        /**
         * One %s slot for a sales count; 14 gives "14 sold".
         */
        val unitsSold: String get() = t("%s فروش", "%s sold")
        /** %s takes a dealer's count of completed deals. */
        val dealCount: String get() = t("%s معامله", "%s deals")
        val noChange: String get() = t("هنوز تاریخچهٔ کافی نیست", "Not enough history yet")
        val shopTitle: String get() = t("فروشگاه", "Shop")
        val about: String get() = t("درباره", "About")
        val inventory: String get() = t("موجودی فروشگاه", "Shop inventory")
        val memberSince: String get() = t("عضویت", "Member since")
        val lastActive: String get() = t("آخرین فعالیت", "Last active")
        val transactions: String get() = t("معاملات موفق", "Completed deals")
        val landline: String get() = t("ثابت", "Landline")
        val telegram: String get() = t("تلگرام", "Telegram")
        val instagram: String get() = t("اینستاگرام", "Instagram")
        val distance: String get() = t("فاصله", "Distance")
        val verified: String get() = t("تأیید", "Verification")
        val activation: String get() = t("فعال‌سازی", "Activation")
        val sim: String get() = t("سیم‌کارت", "SIM")
        val packaging: String get() = t("بسته‌بندی", "Packaging")
        val freshness: String get() = t("تازگی", "Freshness")
        val verificationStatus: String get() = t("وضعیت تأیید", "Verification")
    }

    /**
     * Text for managing the user's own listings, including bulk publish, unpublish and delete over
     * a selection.
     */
    object MyProducts {
        val title: String get() = t("محصولات من", "My products")
        val subtitle: String get() = t(
            "موجودی‌هایی که خودتان در شبکه منتشر کرده‌اید.",
            "Listings you published to the network.",
        )
        val empty: String get() = t(
            "هنوز محصولی منتشر نکرده‌اید.",
            "You have not published any listings yet.",
        )
        val edit: String get() = t("ویرایش محصول", "Edit listing")
        val editAction: String get() = t("ویرایش", "Edit")
        val save: String get() = t("ذخیرهٔ تغییرات", "Save changes")
        val delete: String get() = t("حذف کامل", "Delete permanently")
        /**
         * deleteConfirm is for a single listing and deleteConfirmMany for several. The plural one
         * carries a %s count, so 3 gives "3 listings will be removed from your list."
         */
        val deleteConfirm: String get() = t(
            "این آگهی برای همیشه از فهرست شما حذف می‌شود.",
            "This listing will be removed from your list.",
        )
        val deleteConfirmMany: String get() = t(
            "%s آگهی برای همیشه از فهرست شما حذف می‌شود.",
            "%s listings will be removed from your list.",
        )
        val deleted: String get() = t("محصول حذف شد.", "Listing removed.")
        val verify: String get() = t("تأیید موجودی", "Confirm stock")
        val publish: String get() = t("انتشار", "Publish")
        val pause: String get() = t("توقف انتشار", "Unpublish")
        /**
         * One %s slot for the size of the current selection; 4 gives "4 selected".
         */
        val selected: String get() = t("%s انتخاب‌شده", "%s selected")
    }

    /**
     * Mirrors MyProducts for buy requests, but with no bulk-selection or publish entries, so only
     * single-item edit and delete have text.
     */
    object MyRequests {
        val title: String get() = t("درخواستی‌های من", "My requests")
        val subtitle: String get() = t(
            "محصولاتی که دنبالشان هستید و درخواست خرید ثبت کرده‌اید.",
            "Products you are looking for.",
        )
        val empty: String get() = t(
            "هنوز درخواست خریدی ثبت نکرده‌اید.",
            "You have not posted any buy requests yet.",
        )
        val edit: String get() = t("ویرایش درخواست", "Edit request")
        val editAction: String get() = t("ویرایش", "Edit")
        val save: String get() = t("ذخیرهٔ تغییرات", "Save changes")
        val delete: String get() = t("حذف", "Delete")
        val deleteConfirm: String get() = t(
            "این درخواست خرید حذف می‌شود و دیگر در شبکه دیده نخواهد شد.",
            "This buy request will be removed from the network.",
        )
        val deleted: String get() = t("درخواست حذف شد.", "Request removed.")
    }

    /**
     * Shop creation text: owner identity, shop details, city lookup, map location, an optional
     * password, and the matching validation messages.
     */
    object Onboarding {
        val title: String get() = t("فروشگاه خود را بسازید", "Create your shop")
        val subtitle: String get() = t(
            "فقط برای شمارهٔ جدید لازم است. اگر پشیمان شدید انصراف دهید و به ورود برگردید.",
            "Only needed for a new number. Cancel to return to sign-in.",
        )
        val cancel: String get() = t("انصراف و بازگشت به ورود", "Cancel and return to sign-in")
        /**
         * The trailing asterisk marking a required field is part of the text in both languages.
         * Required fields carry it; optional ones such as address and landline do not.
         */
        val ownerName: String get() = t("نام و نام خانوادگی صاحب فروشگاه *", "Owner full name *")
        val nationalId: String get() = t("کد ملی *", "National ID *")
        /**
         * Promises that the national ID is kept from other dealers. Any screen that shows it would
         * go against this text.
         */
        val nationalIdHint: String get() = t(
            "کد ملی به فروشندگان دیگر نشان داده نمی‌شود.",
            "National ID is never shown to other dealers.",
        )
        val secondaryPhone: String get() = t("شماره همراه دوم", "Second mobile")
        val secondaryPublic: String get() = t(
            "نمایش به سایر فروشندگان",
            "Visible to other dealers",
        )
        val shopName: String get() = t("نام فروشگاه *", "Shop name *")
        val shopType: String get() = t("نوع فعالیت *", "Activity type *")
        val city: String get() = t("شهر *", "City *")
        val citySearch: String get() = t("نام شهر را بنویسید و انتخاب کنید", "Type a city name and select it")
        /**
         * The example city prefix differs between languages because each one matches a city name
         * written in that language's script.
         */
        val cityHint: String get() = t(
            "چند حرف اول شهر را بنویسید؛ مثلاً «تهر» تهران را نشان می‌دهد.",
            "Type the start of a city name, e.g. Teh for Tehran.",
        )
        val address: String get() = t("آدرس فروشگاه", "Shop address")
        val description: String get() = t("دربارهٔ فروشگاه و توضیحات", "About the shop")
        val landline: String get() = t("تلفن ثابت فروشگاه", "Shop landline")
        val telegram: String get() = t("آیدی تلگرام", "Telegram ID")
        val instagram: String get() = t("پیج اینستاگرام فروشگاه", "Shop Instagram")
        val password: String get() = t("رمز عبور جدید", "New password")
        /**
         * The password rule, at least ten characters with letters and digits, also appears in
         * passwordWeak. Both strings, and the validator they describe, must change together.
         */
        val passwordHint: String get() = t(
            "اختیاری. حداقل ۱۰ نویسه، شامل حرف و عدد.",
            "Optional. At least 10 characters, with letters and digits.",
        )
        val createShop: String get() = t("ایجاد فروشگاه", "Create shop")
        val pickCity: String get() = t("شهر را انتخاب کنید", "Select a city")
        val ownerNameInvalid: String get() = t(
            "نام و نام خانوادگی را کامل وارد کنید.",
            "Enter the owner’s full name.",
        )
        /**
         * nationalIdLength covers a wrong number of digits and nationalIdInvalid covers any other
         * rejection, so the two checks can report different reasons.
         */
        val nationalIdLength: String get() = t(
            "کد ملی باید ۱۰ رقم باشد.",
            "National ID must be 10 digits.",
        )
        val nationalIdInvalid: String get() = t("کد ملی نامعتبر است.", "National ID is not valid.")
        val shopNameInvalid: String get() = t(
            "نام فروشگاه باید حداقل ۲ نویسه باشد.",
            "Shop name must be at least 2 characters.",
        )
        val cityRequired: String get() = t(
            "شهر را با نوشتن نام انتخاب کنید.",
            "Type a city name and select it.",
        )
        /**
         * setLocation through locationUnavailable cover the location step: the action, success,
         * the required-field error, denied permission, and no fix available.
         */
        val setLocation: String get() = t("تنظیم موقعیت مکانی", "Set shop location")
        val locationSet: String get() = t("موقعیت دقیق فروشگاه ثبت شد.", "Exact shop location saved.")
        val locationRequired: String get() = t(
            "ثبت موقعیت مکانی فروشگاه الزامی است.",
            "Shop location is required.",
        )
        val locationDenied: String get() = t(
            "دسترسی موقعیت مکانی رد شد. از تنظیمات دستگاه اجازه دهید.",
            "Location permission was denied. Allow it in system settings.",
        )
        val locationUnavailable: String get() = t(
            "موقعیت مکانی در دسترس نیست. GPS را روشن کنید و دوباره تلاش کنید.",
            "Location is unavailable. Turn on GPS and try again.",
        )
        val mapTitle: String get() = t("موقعیت فروشگاه روی نقشه", "Shop location on the map")
        /**
         * Tells the user to move the map under a fixed pin rather than drag the pin, then confirm
         * with confirmLocation.
         */
        val mapHint: String get() = t(
            "نقشه را حرکت دهید تا پین طلایی دقیقاً روی فروشگاه بنشیند، بعد تأیید کنید.",
            "Pan the map until the gold pin sits on the shop, then confirm.",
        )
        val useMyLocation: String get() = t("موقعیت فعلی من", "Use my current location")
        val confirmLocation: String get() = t("تأیید موقعیت", "Confirm location")
        val mapMissing: String get() = t("موقعیت روی نقشه ثبت نشده است.", "No map pin has been saved yet.")
        /**
         * Passes the same attribution text for both languages, so t returns identical output
         * whichever language is active.
         */
        val mapAttribution: String get() = t("© OpenStreetMap", "© OpenStreetMap")
        val exactMap: String get() = t("موقعیت دقیق روی نقشه", "Exact location on the map")
        val openNeshan: String get() = t("باز کردن در نشان", "Open in Neshan")
        /**
         * openNeshan, openGoogle and openMaps label ways to open the saved location in outside map
         * apps. openMaps is the generic navigation label.
         */
        val openGoogle: String get() = t("باز کردن در گوگل‌مپ", "Open in Google Maps")
        val openMaps: String get() = t("مسیریابی", "Navigate")
        val passwordWeak: String get() = t(
            "رمز باید حداقل ۱۰ نویسه و شامل حرف و عدد باشد.",
            "Password must be at least 10 characters with letters and digits.",
        )
    }

    /**
     * Settings text: profile, shop and branches, appearance, notifications, password and phone
     * changes, app updates, roles, and account deletion.
     */
    object Settings {
        val account: String get() = t("حساب", "Account")
        val editProfile: String get() = t("ویرایش پروفایل", "Edit profile")
        val displayName: String get() = t("نام و نام خانوادگی", "Full name")
        val email: String get() = t("ایمیل", "Email")
        val nationalId: String get() = t("کد ملی", "National ID")
        val shop: String get() = t("فروشگاه", "Shop")
        val shopAddress: String get() = t("آدرس دقیق فروشگاه", "Exact shop address")
        val shopPhone: String get() = t("تلفن فروشگاه", "Shop phone")
        val api: String get() = t("آدرس سرور", "Server address")
        /**
         * The hint quotes a fixed production server address as literal text in both languages.
         * Nothing here reads the configured address, so the text must be updated by hand if the
         * address moves.
         */
        val apiHint: String get() = t(
            "برای سرور واقعی: http://203.0.113.10 — برای توسعهٔ محلی آدرس LAN یا emulator را وارد کنید.",
            "Production: http://203.0.113.10 — for local work use your LAN or emulator address.",
        )
        val logout: String get() = t("خروج از حساب", "Sign out")
        /**
         * The English asks about signing out of this device, while the Persian asks about leaving
         * the account. Both add that the user must sign in again afterward.
         */
        val logoutConfirm: String get() = t(
            "از حساب خود خارج می‌شوید؟ پس از خروج برای استفاده باید دوباره وارد شوید.",
            "Sign out of this device? You will need to sign in again.",
        )
        val notifications: String get() = t("اعلان‌ها", "Notifications")
        val emptyNotes: String get() = t("فقط اعلان پنل مدیریت اینجا می‌آید.", "Only admin-panel notices appear here.")
        val open: String get() = t("باز کردن", "Open")
        val markRead: String get() = t("خوانده شد", "Mark read")
        val saved: String get() = t("ذخیره شد", "Saved")
        val subscription: String get() = t("اشتراک", "Subscription")
        val subscriptionActive: String get() = t("طرح فعال", "Active plan")
        val subscriptionNone: String get() = t("طرح فعالی ثبت نشده است.", "No active plan.")
        val subscriptionBody: String get() = t(
            "جزئیات اشتراک از سرور بارگذاری می‌شود.",
            "Subscription details load from the server.",
        )
        val plans: String get() = t("طرح‌ها", "Plans")
        val contactSales: String get() = t("برای ارتقا با پشتیبانی هماهنگ کنید", "Contact support to upgrade")
        val app: String get() = t("تنظیمات برنامه", "App settings")
        val theme: String get() = t("پوسته", "Theme")
        val themeDark: String get() = t("تیره", "Dark")
        /**
         * themeLight reads "Light cream" in English, and themeHint explains that the light option
         * is a cream palette.
         */
        val themeLight: String get() = t("روشن", "Light cream")
        val themeSystem: String get() = t("سیستم", "System")
        val themeHint: String get() = t(
            "روشن، پوستهٔ کرم است. سیستم از شب و روز دستگاه پیروی می‌کند.",
            "Light is a cream palette. System follows the device day/night setting.",
        )
        val density: String get() = t("تراکم نمایش", "Density")
        /**
         * The 75% comfortable point appears in both densityHint and densityComfortMark. If the
         * default density changes, both entries must change with it.
         */
        val densityHint: String get() = t(
            "کمتر یعنی فشرده‌تر؛ ۷۵٪ حالت راحت است.",
            "Lower is tighter; 75% is the comfortable default.",
        )
        val densityComfortMark: String get() = t("راحت · ۷۵٪", "Comfortable · 75%")
        val typeScale: String get() = t("اندازهٔ متن", "Text size")
        val typeScaleHint: String get() = t(
            "با کشیدن، نوشته‌ها کوچک‌تر یا بزرگ‌تر می‌شوند.",
            "Drag to make text smaller or larger.",
        )
        val numerals: String get() = t("ارقام", "Numerals")
        val numeralsFa: String get() = t("فارسی", "Persian")
        val numeralsEn: String get() = t("لاتین", "Latin")
        val language: String get() = t("زبان", "Language")
        /**
         * languageFa and languageEn skip t and return the same text whatever the current language,
         * so each option in the picker keeps its own script.
         */
        val languageFa: String get() = "فارسی"
        val languageEn: String get() = "English"
        val languageHint: String get() = t(
            "کل برنامه بلافاصله به زبان انتخاب‌شده تغییر می‌کند.",
            "The whole app switches immediately.",
        )
        val reducedMotion: String get() = t("کاهش حرکت و انیمیشن", "Reduce motion")
        val highContrast: String get() = t("کنتراست بالاتر", "Higher contrast")
        val push: String get() = t("اعلان لحظه‌ای", "Push alerts")
        val inApp: String get() = t("اعلان داخل برنامه", "In-app alerts")
        val sms: String get() = t("پیامک", "SMS")
        val password: String get() = t("رمز عبور", "Password")
        val currentPassword: String get() = t("رمز فعلی", "Current password")
        val newPassword: String get() = t("رمز جدید", "New password")
        val changePassword: String get() = t("تغییر رمز عبور", "Change password")
        val setPassword: String get() = t("افزودن رمز عبور", "Add password")
        val removePassword: String get() = t("حذف رمز عبور", "Remove password")
        /**
         * Warns that without a password, SMS is the only way to sign in, which matches
         * securityOtpHint requiring an SMS code for password changes.
         */
        val removePasswordHint: String get() = t(
            "پس از حذف رمز، ورود فقط با پیامک ممکن است.",
            "After removal you can sign in with SMS only.",
        )
        val passwordRemoved: String get() = t("رمز عبور حذف شد.", "Password removed.")
        val noPasswordYet: String get() = t(
            "برای این حساب رمزی ثبت نشده است.",
            "This account has no password yet.",
        )
        val securityOtp: String get() = t("کد تأیید پیامکی", "SMS verification code")
        val sendSecurityOtp: String get() = t("ارسال کد تأیید", "Send verification code")
        /**
         * States that adding, changing or removing a password needs an SMS code. The Persian adds
         * that the code goes to the registered number.
         */
        val securityOtpHint: String get() = t(
            "تغییر، افزودن یا حذف رمز فقط با کد پیامکی روی شمارهٔ ثبت‌شده انجام می‌شود.",
            "Adding, changing, or removing a password requires an SMS code.",
        )
        val markAllRead: String get() = t("خواندن همه", "Mark all read")
        /**
         * Starts with its own space and middle dot, so a caller appends it directly to a title;
         * adding another separator would double it.
         */
        val readSuffix: String get() = t(" · خوانده‌شده", " · read")
        /**
         * One %s slot for the unread count; 5 gives "5 unread".
         */
        val unreadNotes: String get() = t("%s نخوانده", "%s unread")
        val about: String get() = t("دربارهٔ موبکس", "About Lansavan")
        val aboutBody: String get() = t(
            "موبکس شبکهٔ حرفه‌ای فروشندگان موبایل است. نشست شما روی همین دستگاه می‌ماند تا خودتان خارج شوید.",
            "Lansavan is a professional mobile-dealer network. Your session stays on this device until you sign out.",
        )
        val version: String get() = t("نسخه", "Version")
        val update: String get() = t("بروزرسانی", "Update")
        val updateLater: String get() = t("بعداً یادآوری کن", "Remind me later")
        val updateDownloading: String get() = t("در حال دریافت فایل…", "Downloading…")
        val updateInstall: String get() = t("نصب نسخهٔ جدید", "Install new version")
        val updateInstalling: String get() = t("در حال نصب…", "Installing…")
        /**
         * Tells the user to allow installs from this app in system settings, and says the install
         * continues when they return.
         */
        val updateAllowUnknownSources: String get() = t(
            "اجازهٔ نصب از موبکس را در تنظیمات بزنید. بعد از برگشت، نصب خودش ادامه می‌یابد.",
            "Allow installing from Lansavan in Settings. Install continues when you return.",
        )
        /**
         * updateForced is for a required update with no skip option. updateOptional and
         * updateOptionalBody go with updateLater for an update the user can put off.
         */
        val updateForced: String get() = t(
            "برای ادامه باید برنامه را به‌روز کنید. با زدن بروزرسانی، دریافت و نصب انجام می‌شود.",
            "Update required. Tap update to download and install.",
        )
        val updateOptional: String get() = t(
            "نسخهٔ جدید موبکس آماده است",
            "A new Lansavan version is ready",
        )
        val updateOptionalBody: String get() = t(
            "می‌توانید الان به‌روز کنید یا بعداً از تنظیمات این کار را انجام دهید.",
            "Update now, or later from Settings.",
        )
        val updateFailed: String get() = t("دانلود یا نصب ناموفق بود.", "Download or install failed.")
        val createShop: String get() = t("ایجاد فروشگاه", "Create shop")
        val noShop: String get() = t(
            "هنوز فروشگاهی برای این حساب ساخته نشده.",
            "This account has no shop yet.",
        )
        val changeRole: String get() = t("تغییر نقش", "Change role")
        val branchName: String get() = t("نام شعبه", "Branch name")
        val addBranch: String get() = t("افزودن شعبه", "Add branch")
        val deleteBranch: String get() = t("حذف شعبه", "Delete branch")
        val defaultBranch: String get() = t("شعبهٔ اصلی", "Main branch")
        val createAnotherShop: String get() = t("ایجاد فروشگاه دیگر", "Create another shop")
        val transferShop: String get() = t("انتقال مالکیت فروشگاه", "Transfer shop ownership")
        val transferShopHint: String get() = t(
            "شمارهٔ همراه مالک جدید را وارد کنید.",
            "Enter the new owner's mobile number.",
        )
        val closeShop: String get() = t("حذف فروشگاه", "Close shop")
        val closeShopConfirm: String get() = t(
            "فروشگاه بسته شود؟ از فهرست عمومی خارج می‌شود.",
            "Close this shop? It will leave the public directory.",
        )
        val deleteAccount: String get() = t("حذف حساب", "Delete account")
        val deleteAccountHint: String get() = t(
            "با حذف حساب، فروشگاه و موجودی پاک می‌شود. این کار برگشت‌ناپذیر است.",
            "Deleting the account removes your shop and listings. This cannot be undone.",
        )
        val deleteAccountConfirm: String get() = t(
            "حساب برای همیشه حذف شود؟",
            "Permanently delete this account?",
        )
        /**
         * Five role names offered under changeRole. The role values stored for a user are kept
         * outside this object.
         */
        val roleDealer: String get() = t("فروشنده", "Dealer")
        val roleStoreManager: String get() = t("مدیر فروشگاه", "Store manager")
        val roleBranchManager: String get() = t("مدیر شعبه", "Branch manager")
        val roleWholesaler: String get() = t("بنکدار", "Wholesaler")
        val roleImporter: String get() = t("واردکننده", "Importer")
        /**
         * The tab labels start with an emoji that is the same in both languages, so only the words
         * after it are translated.
         */
        val profileTab: String get() = t("👤 پروفایل", "👤 Profile")
        val appearanceTab: String get() = t("🎨 ظاهر", "🎨 Appearance")
        val securityTab: String get() = t("🔒 امنیت", "🔒 Security")
        val identityLocked: String get() = t(
            "این اطلاعات هویتی ثابت است و از اینجا قابل ویرایش نیست.",
            "Identity fields are locked and cannot be edited here.",
        )
        val primaryPhone: String get() = t("شماره همراه اصلی", "Primary mobile")
        val changePhone: String get() = t("تغییر شماره همراه", "Change mobile number")
        /**
         * Describes a fixed order: verify the current number first with verifyCurrentPhone, then
         * the new number with verifyNewPhone. phoneChanged confirms the end of the flow.
         */
        val changePhoneHint: String get() = t(
            "ابتدا شماره فعلی را با پیامک تأیید کنید، سپس شماره جدید را وارد و تأیید کنید.",
            "Verify the current number by SMS, then verify the new number.",
        )
        val verifyCurrentPhone: String get() = t(
            "ارسال کد به شماره فعلی",
            "Send code to current number",
        )
        val verifyNewPhone: String get() = t(
            "ارسال کد به شماره جدید",
            "Send code to new number",
        )
        val newPhone: String get() = t("شماره همراه جدید", "New mobile number")
        val phoneChanged: String get() = t("شماره همراه به‌روز شد.", "Mobile number updated.")
        val free: String get() = t("رایگان", "Free")
    }

    /**
     * Bottom-bar labels. Some repeat words used elsewhere, such as Help.dealsTitle and Intel's tab
     * name, but each is its own entry.
     */
    object Tabs {
        val settings: String get() = t("تنظیمات", "Settings")
        val chat: String get() = t("چت", "Chat")
        val home: String get() = t("خانه", "Home")
        val deals: String get() = t("معاملات", "Deals")
        val intel: String get() = t("هوش بازار", "Intel")
    }

    /**
     * Welcome text: a kicker line, three slides as numbered Title and Body pairs, then the sign-in
     * call to action and its hint.
     */
    object Welcome {
        val kicker: String get() = t("شبکهٔ حرفه‌ای فروشندگان موبایل", "Professional mobile-dealer network")
        val slide1Title: String get() = t("موجودی زنده، در چند ثانیه", "Live stock, in seconds")
        val slide1Body: String get() = t(
            "به‌جای تماس و گروه‌های پراکنده، موجودی تأییدشدهٔ همکاران را با قیمت همکاری و تازگی لحظه‌ای ببینید.",
            "See verified wholesale listings with live prices instead of scattered calls and groups.",
        )
        val slide2Title: String get() = t("معاملهٔ شفاف با همکاران", "Clear deals with peers")
        val slide2Body: String get() = t(
            "درخواست معامله و گفتگو در یک صفحه می‌ماند؛ وضعیت معامله شفاف است و از تماس‌های بی‌نتیجه کم می‌شود.",
            "Deal requests and chat stay in one thread. Status stays clear and wasted calls drop.",
        )
        val slide3Title: String get() = t("هوش بازار، مخصوص صنف", "Market intelligence for the trade")
        val slide3Body: String get() = t(
            "میانگین قیمت، روند، فروشندگان معتبر و هشدار موجودی؛ بر پایهٔ دادهٔ واقعی شبکه، نه تبلیغات.",
            "Average prices, moves, trusted shops and stock alerts — from real network data, not ads.",
        )
        val cta: String get() = t("ورود و ادامه", "Sign in to continue")
        /**
         * Tells the user that stock, chat and deals need sign-in and that the session lasts until
         * sign-out, the same claim Settings.aboutBody makes.
         */
        val ctaHint: String get() = t(
            "برای دیدن موجودی، چت و معامله باید وارد حساب شوید. نشست شما تا خروج از حساب باقی می‌ماند.",
            "Sign in to see stock, chat and deals. Your session stays until you sign out.",
        )
        val liveBadge: String get() = t("موجودی زنده", "Live stock")
    }
}
