package kr.vallelia.schedulehelper

// 연락처 필드 키와 화면에 보일 이름.

val CONTACT_FIELDS: List<Pair<String, String>> = listOf(
    "name" to "이름", "company" to "회사", "department" to "부서", "title" to "직함",
    "mobile" to "휴대폰", "phone" to "회사 전화", "fax" to "팩스",
    "email" to "이메일", "address" to "주소", "website" to "홈페이지", "memo" to "메모",
)
